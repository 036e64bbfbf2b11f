package com.lordenia.gims.sans.net;

/**
 * Fills the track info fields and swaps dialog 3 for dialog 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio525522 outer;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio525522 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // With null info, the artist, album and year are blank, and the item's title and
        // description are still shown.
        if (trackInfo != null) {
            outer.trackInfoTitle = item.title;
            Audio525522 audio_525522 = outer;
            audio_525522.trackInfoArtist = trackInfo.artist;
            audio_525522.trackInfoAlbum = trackInfo.album;
            audio_525522.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoTitle = item.title;
            Audio525522 audio_525522 = outer;
            audio_525522.trackInfoArtist = "";
            audio_525522.trackInfoAlbum = "";
            audio_525522.trackInfoYear = "";
        }
        // Shoutcast text is always cleared on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Views are refreshed before dialog 2 is shown, so it never shows stale values.
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.stopBlinking();
        outer.showDialog(2);
    }
}
