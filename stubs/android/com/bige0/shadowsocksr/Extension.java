// Stand-in for the ShadowsocksR library's Extension: what the app installs into the library (its notification and
// the ACL list's address).
package com.bige0.shadowsocksr;

public class Extension {
    private static ServiceNotificationProvider serviceNotification;
    private static String aclUrl;

    public static void setServiceNotification(ServiceNotificationProvider provider) {
        serviceNotification = provider;
    }

    public static ServiceNotificationProvider getServiceNotification() {
        return serviceNotification;
    }

    public static void setAclUrl(String url) {
        aclUrl = url;
    }

    public static String getAclUrl() {
        return aclUrl;
    }
}
