// Stand-in for Firebase Crashlytics (no crash-report service in this build): holds the collection switch the app
// sets; crashes are still written locally by the app's own CrashHandler.
package com.google.firebase.crashlytics;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private volatile boolean collectionEnabled;

    private FirebaseCrashlytics() {}

    public static FirebaseCrashlytics getInstance() { return INSTANCE; }

    public boolean isCrashlyticsCollectionEnabled() { return collectionEnabled; }

    public void setCrashlyticsCollectionEnabled(boolean enabled) { collectionEnabled = enabled; }
}
