package com.lordenia.gims.sans.net;

/**
 * Forwards loaded metadata to the audio screen. On an error it shows the item's own title and
 * description there, and on error codes -3 or -1 (a page that can't be read or parsed) it stores
 * the stream's url there, so that the next look at that stream skips the lookup.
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
