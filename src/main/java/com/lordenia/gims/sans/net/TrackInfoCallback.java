package com.lordenia.gims.sans.net;

/**
 * Implementations must accept null for a track without tags.
 */
interface TrackInfoCallback {
    /**
     * @param trackInfo the tags, or null when the track has none
     */
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
