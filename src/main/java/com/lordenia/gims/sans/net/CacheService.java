package com.lordenia.gims.sans.net;

/**
 * The audio cache: entries by track url, each with a status and a downloaded file.
 */
interface CacheService {

    /**
     * Called with an entry's key, its track url, and the status that entry now has.
     */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    void updateProgress(String fromUri, int progress);

    void setItemStatus(String fromUri, CacheItem.CacheStatus status);

    boolean downloadFile(String fromUri);

    boolean hasEntry(String fromUri);

    boolean isCachedFile(String fromUri);

    String getCachePath(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean deleteCache(String fromUri);
}
