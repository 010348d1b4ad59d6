package com.ralvovio.common;

import android.app.Application;
import android.content.Context;

import androidx.annotation.StringRes;

import java.io.File;

/**
 * Holds the application for code that has no context of its own. init runs first thing in the
 * application's onCreate.
 */
public class AppKeeper {

    private static AppKeeper instance;

    private final Application application;

    private boolean debug;

    private AppKeeper(Application application) {
        this.application = application;
    }

    public static void init(Application application) {
        instance = new AppKeeper(application);
    }

    public static AppKeeper getInstance() {
        return instance;
    }

    public Context getContext() {
        return application;
    }

    /**
     * The FLAVOR of the app's BuildConfig, which sits in the package of the application class;
     * "" when there is none.
     */
    public String getFlavor() {
        try {
            return (String) Class.forName(application.getClass().getPackage().getName() + ".BuildConfig")
                    .getField("FLAVOR").get(null);
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    public void debug(boolean debug) {
        this.debug = debug;
    }

    public boolean debug() {
        return debug;
    }

    public String getString(@StringRes int resId) {
        return application.getString(resId);
    }

    public String getString(@StringRes int resId, Object... formatArgs) {
        return application.getString(resId, formatArgs);
    }

    /**
     * The app's cache folder, ending with a separator.
     */
    public String getCachePath() {
        return application.getCacheDir().getAbsolutePath() + File.separator;
    }
}
