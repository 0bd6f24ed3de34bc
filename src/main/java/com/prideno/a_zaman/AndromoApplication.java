/*
 * Application subclass that installs MultiDex before anything else runs, then caches the
 * application context and resources in static fields and initializes AdManager. The static fields
 * stay null until onCreate has run, and updateAnalytics depends on them.
 */
package com.prideno.a_zaman;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {

    private static Context appContext;
    private static Resources resources;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing here in attachBaseContext lets classes in secondary dex files load before
        // onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        resources = getResources();
        appContext = getApplicationContext();

        // Initialize AdManager
        AdManager.initialize(this);
    }


    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Passing true disables analytics; passing false enables it with the cached appContext, which
     * is still null if this is called before onCreate.
     */
    static void updateAnalytics(boolean disabled) {
        if (disabled)
            AnalyticsHelper.disable();
        else
            AnalyticsHelper.enable(appContext);
    }

}
