package com.brirolia.meliavideoshot;

import android.content.Context;

/**
 * Whether analytics is on. It is off until start is called.
 */
public final class Analytics {
    private static Context context;

    public static void start(Context appContext) {
        context = appContext;
    }

    public static void stop() {
        context = null;
    }

    public static boolean isEnabled() {
        return context != null;
    }
}
