package com.lordenia.gims.sans.net;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's analytics switch. The analytics service is an outside one that is not part of this
 * app, so nothing is reported anywhere: this class only keeps the on/off setting, persisted in
 * shared preferences.
 */
final class Analytics {
    private static final String PREFERENCES = "Analytics";
    private static final String ENABLED = "enabled";

    /**
     * The in-memory switch starts on, matching the stored default of true.
     */
    private static boolean enabled = true;

    static boolean isEnabled() {
        return enabled;
    }

    static void enable() {
        enabled = true;
        // enable takes no context, so it writes through the application context. When that is
        // null, only the in-memory switch changes.
        store(AndromoApplication.getAppContext(), true);
    }

    static void disable(Context context) {
        enabled = false;
        store(context, false);
    }

    /**
     * The stored setting; analytics is on until it is turned off.
     */
    static boolean isStoredEnabled(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(ENABLED, true);
    }

    private static void store(Context context, boolean value) {
        // With no context, nothing is persisted and the stored value stays as it was.
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
            editor.putBoolean(ENABLED, value);
            editor.apply();
        }
    }
}
