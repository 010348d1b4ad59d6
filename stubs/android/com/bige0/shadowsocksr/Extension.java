// Stand-in for the ShadowsocksR library's Extension: what the app installs into the library (its notification, and
// the ACL list's address, which the stand-in does not route by).
package com.bige0.shadowsocksr;

public class Extension {
    private static ServiceNotificationProvider serviceNotification;

    public static void setServiceNotification(ServiceNotificationProvider provider) {
        serviceNotification = provider;
    }

    public static ServiceNotificationProvider getServiceNotification() {
        return serviceNotification;
    }

    public static void setAclUrl(String url) {
    }
}
