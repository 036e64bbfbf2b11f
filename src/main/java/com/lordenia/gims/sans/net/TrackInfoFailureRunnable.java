/*
 * Dismisses dialog 3 and shows a long toast from the unable_to_get_track_info string.
 */
package com.lordenia.gims.sans.net;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {

    final Audio525522 activity;

    TrackInfoFailureRunnable(Audio525522 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
