package com.lordenia.gims.sans.net;

/**
 * Forwards loaded metadata to the audio screen. On an error it shows the item's own title and
 * description there, and when the page can't be read or parsed it stores the stream's url there,
 * so that the next look at that stream skips the lookup.
 */
final class AudioPlaybackListener implements MetadataLoadTask.PlaybackListener {

    final Audio525522 activity;
    final AudioItem item;

    AudioPlaybackListener(Audio525522 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(MediaItem metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        if (errorCode == MetadataLoadTask.ERROR_BAD_PAGE || errorCode == MetadataLoadTask.ERROR_UNREADABLE) {
            activity.lastBadHtml = url;
        }
        activity.runOnUiThread(new ShowTrackInfoRunnable(activity, item));
    }
}
