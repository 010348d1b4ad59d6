/*
 * Answers questions about the running process, the installed app and the device: process name,
 * main-process check, version, screen size and network state. The methods that take no Context
 * need AppKeeper.init to have run first.
 */
package com.ralvovio.common.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;

import com.ralvovio.common.AppKeeper;

/**
 * Device and app facts. The calls without a Context use AppKeeper's.
 */
public class DeviceHelper {

    public static String getProcessName(Context context) {
        // From API 28 the platform gives the name directly; older versions scan the running
        // processes for this pid, and return "" when none matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
            if (info.pid == Process.myPid()) {
                return info.processName;
            }
        }
        return "";
    }

    public static boolean isMainProcess(Context context) {
        // A process declared as ":remote" is named package plus ":remote", so only the default
        // process equals the package name.
        return context.getPackageName().equals(getProcessName(context));
    }

    public static int getAndroidVersionCode() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * False also without a context.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        if (context == null) {
            return false;
        }
        try {
            // Flags 0 asks for no extra details; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The app's own package is installed whenever this code runs, so NameNotFoundException becomes
     * an unchecked error instead of a return value.
     */
    private static PackageInfo packageInfo() {
        Context context = AppKeeper.getInstance().getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getVersionName() {
        return packageInfo().versionName;
    }

    public static int getVersionCode() {
        return packageInfo().versionCode;
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AppKeeper.getInstance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active, which counts as unavailable.
        return info != null && info.isConnected();
    }
}
