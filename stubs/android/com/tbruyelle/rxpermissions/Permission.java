// Stand-in for RxPermissions' Permission (RxJava 1 flavour): whether one permission is granted.
package com.tbruyelle.rxpermissions;

public class Permission {
    public final boolean granted;

    public Permission(boolean granted) { this.granted = granted; }
}
