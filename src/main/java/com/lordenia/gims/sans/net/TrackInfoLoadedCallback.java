/*
 * Receives a loaded TrackInfo for one AudioItem. It dismisses dialog 3, resets the activity's
 * track fields and refills them. Title and description always come from the item, and the
 * shoutcast field is blanked. It then refreshes the views, marks the info as shown, stops blinking
 * and opens dialog 2.
 */
package com.lordenia.gims.sans.net;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio525522 activity;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio525522 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // A null trackInfo leaves artist, album and year empty, matching what
        // ShowTrackInfoRunnable shows.
        if (trackInfo != null) {
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.stopBlinking();
        activity.showDialog(2);
    }
}
