package com.lordenia.gims.sans.net;

/**
 * Forwards loaded metadata to the audio screen, and on error codes -3 or -1 stores the returned
 * HTML there.
 */
final class AudioPlaybackListener implements MetadataLoadTask.PlaybackListener {

    final Audio525522 outer;
    final AudioItem item;

    AudioPlaybackListener(Audio525522 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(MediaItem metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = html;
        }
        outer.runOnUiThread(new ShowTrackInfoRunnable(outer, item));
    }
}
