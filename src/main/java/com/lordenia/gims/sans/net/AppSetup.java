package com.lordenia.gims.sans.net;

/**
 * Start-up hooks. initialize and refresh apply the stored analytics setting. setup is the hook of
 * the ad service, which is an outside one and not part of this app: it is a stand-in that loads
 * no ads into the screen's ad layout.
 */
final class AppSetup {

    static void initialize() {
        AndromoApplication.applyAnalyticsSetting(Analytics.isStoredEnabled(AndromoApplication.getAppContext()));
    }

    static void setup() {
        // Stand-in for the ad service: no ads are loaded.
    }

    /**
     * Called when a screen comes back into view; the setting may have changed meanwhile.
     */
    static void refresh() {
        // Reads the stored setting again, so a change made on another screen takes effect here.
        initialize();
    }
}
