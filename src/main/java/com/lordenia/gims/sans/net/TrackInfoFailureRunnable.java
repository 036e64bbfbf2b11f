package com.lordenia.gims.sans.net;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be loaded.
 */
final class TrackInfoFailureRunnable implements Runnable {

    final Audio525522 outer;

    TrackInfoFailureRunnable(Audio525522 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
