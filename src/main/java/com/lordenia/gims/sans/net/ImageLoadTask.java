package com.lordenia.gims.sans.net;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the APK's assets. A track that can't be read ends in the failure
 * toast.
 */
final class ImageLoadTask extends PlaylistTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoLoadedCallback callback;
    private boolean failed;

    ImageLoadTask(TrackInfoLoadedCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read, from its start offset for its length, so one
            // track packed inside the APK is read alone.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            failed = true;
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to read from it.
            }
            try {
                files[0].close();
            } catch (IOException e) {
                // The tags are read; a descriptor that won't close changes nothing.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // The failed flag, not a null result, picks the toast, so a null from TrackInfo.read still
        // reaches the callback. AsyncTask makes the flag set in doInBackground visible here.
        if (failed) {
            new TrackInfoFailureRunnable(callback.activity).run();
        } else {
            callback.onTrackInfoLoaded(trackInfo);
        }
    }
}
