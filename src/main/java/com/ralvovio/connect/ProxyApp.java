/*
 * Holds one installed app's label, icon, uid and package name, all read once from the package
 * manager when it is built, plus a proxy flag that can be changed later. Apps sort so that those
 * flagged for the proxy come before those that are not, and two apps with the same flag compare
 * equal.
 */
package com.ralvovio.connect;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class ProxyApp implements Comparable<ProxyApp> {
    private CharSequence name;
    private String packageName;
    private Drawable icon;
    private int uid;
    private boolean proxy = false;

    public ProxyApp(PackageManager pm, ApplicationInfo app, String packageName) {
        name = app.loadLabel(pm);
        icon = app.loadIcon(pm);
        uid = app.uid;
        this.packageName = packageName;
    }

    public CharSequence getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public int getUid() {
        return uid;
    }

    public boolean isProxy() {
        return proxy;
    }

    public void setProxy(boolean proxy) {
        this.proxy = proxy;
    }

    @Override
    public int compareTo(ProxyApp proxyApp) {
        // A null argument sorts after this app, so nulls end up at the tail.
        if (proxyApp == null) {
            return -1;
        }
        // Only the proxy flag is compared; name and package never break a tie.
        if (proxy && proxyApp.proxy) {
            return 0;
        } else if (proxy) {
            return -1;
        } else if (proxyApp.proxy) {
            return 1;
        } else {
            return 0;
        }
    }
}
