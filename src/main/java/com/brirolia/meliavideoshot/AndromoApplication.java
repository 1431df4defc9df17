/*
 * Enables MultiDex as the base context is attached, then in onCreate caches the application
 * context and resources in static fields and calls AdHelper.init. updateAnalytics starts or stops
 * Analytics with that cached context.
 */
package com.brirolia.meliavideoshot;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {
    private static Context appContext;
    private static Resources resources;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

    static void updateAnalytics(boolean disabled) {
        if (disabled) {
            Analytics.stop();
        } else {
            Analytics.start(appContext);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        resources = getResources();
        appContext = getApplicationContext();

        AdHelper.init();
    }
}
