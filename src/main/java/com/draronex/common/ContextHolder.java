package com.draronex.common;

import android.content.Context;

/**
 * Holds the application context for classes that have no context of their own. Set once by
 * MainApplication.onCreate.
 */
public class ContextHolder {
    private static Context appContext;

    public static void init(Context context) {
        // Holds the application context so no activity is kept alive; the given context is the
        // fallback when that is null.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getContext() {
        return appContext;
    }
}
