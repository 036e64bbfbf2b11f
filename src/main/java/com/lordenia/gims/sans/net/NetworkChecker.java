package com.lordenia.gims.sans.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkChecker {

    private static ConnectivityManager manager() {
        return (ConnectivityManager) AndromoApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static boolean isAvailable() {
        NetworkInfo info = manager().getActiveNetworkInfo();
        // No active network gives null; a network that is still connecting counts as unavailable.
        return info != null && info.isConnected();
    }

    /**
     * Queued downloads start by themselves only on a network that is not metered.
     */
    static boolean isAllowed() {
        // A connected but metered network gives false.
        return isAvailable() && !manager().isActiveNetworkMetered();
    }
}
