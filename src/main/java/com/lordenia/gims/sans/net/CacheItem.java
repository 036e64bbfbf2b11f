package com.lordenia.gims.sans.net;

/**
 * One entry of the audio cache.
 */
final class CacheItem {

    enum CacheStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    CacheStatus status = CacheStatus.NONE;
    /** The downloaded file's name in the cache folder. */
    String fileName;
    /** The entry's flag: its file is present. */
    boolean temporary;
    /** The playback position to resume from, in milliseconds. */
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A field-by-field copy; changing the copy's status or progress leaves this entry as it is.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.fileName = fileName;
        item.temporary = temporary;
        item.progress = progress;
        return item;
    }
}
