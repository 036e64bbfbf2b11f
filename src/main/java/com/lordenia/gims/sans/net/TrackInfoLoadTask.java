/*
 * doInBackground reads the tags of the first URL with MediaMetadataRetriever on a worker thread,
 * and onPostExecute on the UI thread either runs the failure runnable or passes the tags to the
 * callback. The failed flag is set on the worker and read in onPostExecute; AsyncTask makes writes
 * made in doInBackground visible there.
 */
package com.lordenia.gims.sans.net;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote track's tags. A track that can't be read ends in the failure toast.
 */
final class TrackInfoLoadTask extends PlaylistTask<String, TrackInfo> {
    private final TrackInfoLoadedCallback callback;
    /**
     * Tells a failed read apart from a readable track without tags, since both return null.
     */
    private boolean failed;

    TrackInfoLoadTask(TrackInfoLoadedCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            // A null result here means no tags, which still reaches the callback.
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            failed = true;
            return null;
        } finally {
            try {
                // release runs on both paths, including after a failed setDataSource.
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to read from it.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (failed) {
            new TrackInfoFailureRunnable(callback.activity).run();
        } else {
            callback.onTrackInfoLoaded(trackInfo);
        }
    }
}
