package com.lordenia.gims.sans.net;

/**
 * Shows dialog 2 with only the item's title and description, blanking the other track fields.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Audio525522 outer;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio525522 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // The field setup matches TrackInfoLoadedCallback's null case, except that blinking stops
        // before the fields are set.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.stopBlinking();
        outer.trackInfoTitle = item.title;
        Audio525522 audio_525522 = outer;
        audio_525522.trackInfoArtist = "";
        audio_525522.trackInfoAlbum = "";
        audio_525522.trackInfoYear = "";
        audio_525522.trackInfoShoutcast = "";
        audio_525522.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
