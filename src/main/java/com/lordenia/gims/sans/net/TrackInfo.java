package com.lordenia.gims.sans.net;

import android.media.MediaMetadataRetriever;

/**
 * A track file's tags.
 */
final class TrackInfo {
    /**
     * Any field can be null when the file lacks that tag.
     */
    String artist;
    String album;
    String year;

    /**
     * @return the tags that the retriever has read, or null when it found none
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Null only when all three tags are missing, so callers never get an empty TrackInfo.
        return info.artist == null && info.album == null && info.year == null ? null : info;
    }
}
