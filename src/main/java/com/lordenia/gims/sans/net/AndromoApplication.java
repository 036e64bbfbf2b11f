/*
 * Application class that installs MultiDex when its base context is attached. In onCreate it
 * caches its resources and application context in static fields before running
 * AppSetup.initialize().
 */
package com.lordenia.gims.sans.net;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {
    public static Context getAppContext() {
        return appContext;
    }
    private static Context appContext;
    private static Resources resources;

    static void applyAnalyticsSetting(boolean enableAnalytics) {
        if (enableAnalytics) {
            Analytics.enable();
        }
        else {
            Analytics.disable(appContext);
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
        // getAppContext() returns null until this line runs, and applyAnalyticsSetting(false)
        // passes that context to Analytics.disable.
        appContext = getApplicationContext();
        AppSetup.initialize();
    }
}
