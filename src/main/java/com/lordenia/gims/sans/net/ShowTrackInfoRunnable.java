/*
 * Posted through runOnUiThread by AudioPlaybackListener.onError. It dismisses dialog 3, stops
 * blinking, and fills the activity's track info with only the item's title and description,
 * blanking the other fields. It then refreshes the views, marks the info as shown and opens dialog
 * 2.
 */
package com.lordenia.gims.sans.net;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio525522 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio525522 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.stopBlinking();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
