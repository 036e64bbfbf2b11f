/*
 * Keeps one current in-memory audio cache map, taken from a static registry keyed by cache file
 * name, and hands slow work to a loader, a saver, a file downloader and an updater service.
 * Requests arrive through onStartCommand or the bound CacheService methods, and results return as
 * local broadcasts that the inner receivers turn into map updates and re-broadcasts. The loading
 * and saving file names stop the same load or save from starting twice, and the change and save
 * times decide whether a save is due. The download count and the pending uri set decide when to
 * leave the foreground and save.
 */
package com.lordenia.gims.sans.net;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages the audio cache. It downloads, loads, saves and deletes cached audio
 * files and reports every change through local broadcasts.
 * It handles these service requests:
 * 1. com.lordenia.gims.sans.net.AudioCache.action.START - Starts the audio cache service.
 * 2. com.lordenia.gims.sans.net.AudioCache.action.SAVE_CACHE - Saves the cache.
 * 3. com.lordenia.gims.sans.net.AudioCache.action.LOAD_CACHE - Loads the cache.
 * 4. com.lordenia.gims.sans.net.AudioCache.action.SET_ITEM - Accepted, does nothing.
 * 5. com.lordenia.gims.sans.net.AudioCache.action.DOWNLOAD - Downloads an item into the cache.
 * 6. com.lordenia.gims.sans.net.AudioCache.action.DELETE - Deletes a cached item.
 */

public class AudioCacheService extends Service implements CacheService {
    /**
     * Name of the private preferences file that holds the "notfound_" flags. markFileNotFound
     * writes them and isFileNotFound reads them.
     */
    private static final String SHARED_PREFERENCES = "AudioCacheService";
    // The cache file that the app's screens open.
    static final String SHARED_CACHE_FILENAME = "audio_cache.dat";

    // Caches registered by file name, shared across service instances.
    private static Map<String, AudioCacheMap> caches;

    /**
     * Name of the cache file that cacheMap belongs to. It is empty until switchCache sets it. The
     * downloader receiver compares it with the cache name carried by each result to tell downloads
     * for the current cache from others.
     */
    String currentFilename = "";
    /**
     * A load waiting to run. When a save ends, a non-empty value here is loaded and then cleared;
     * loadCache and a LOADED result also clear it once that name is handled.
     */
    private String queuedFilename = "";
    /**
     * Name of the load in progress. loadCache ignores a second request for the same name until a
     * loader result clears it. onCreate sets it to "" once the loader receiver is registered.
     */
    private String loadingFilename;
    /**
     * Name of the save in progress. startSaving refuses the same name again until the saver
     * reports SAVED, CANCELLED or ERROR for it, and saver results for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Wall-clock milliseconds when a SAVED result for savingFilename arrived. It is compared with
     * lastChangeTime by hasUnsavedChanges.
     */
    private long lastSaveTime;
    /**
     * Wall-clock milliseconds of the last status change or merge. Any change newer than the last
     * save makes saveCurrentFile write the cache.
     */
    private long lastChangeTime;
    /**
     * Handed to every map this service uses, so that deletions the map performs itself are
     * reported as DELETED or as an ERROR with a message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                // The message is the app's "unable to delete file" string, with the target path
                // filled in.
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Created before onCreate and without a status listener. onCreate attaches cacheItemListener,
     * and switchCache or a merging load may later replace this map with one from the registry.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
    /**
     * Each status change in the current map is stamped into lastChangeTime, so the next
     * saveCurrentFile writes it. It is also broadcast as STATUS_CHANGE and passed to
     * externalListener when one is set.
     */
    private CacheService.CacheStatusListener cacheItemListener = new CacheService.CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Receives the same status changes as the broadcast, but only while it is non-null.
     */
    private CacheService.CacheStatusListener externalListener;
    /**
     * Uris handed to the downloader or reported by it as downloading. The set is reset to null
     * whenever it becomes empty, so null means no pending downloads.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of download requests that still hold the foreground notification. Each decrement
     * clamps at zero, and reaching zero saves any changes and leaves the foreground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;

    // Local broadcast manager
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Register the in memory cache with the service.
     *
     * @param filename the filename associated with the map.
     * @param cache    the cache, or null to remove the registration.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        // A null or empty name is ignored. The registry is static, so maps registered here outlive
        // this service instance and are shared with any other instance.
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }

            if (caches != null) {
                if (cache != null) {
                    // Registering an existing name replaces the map stored for it. A null cache
                    // never reaches put, which matters because ConcurrentHashMap rejects null
                    // values.
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Retrieve a cache from the register without affecting the service or any of the service
     * state.
     *
     * @param cacheFilename the cacheFilename to retrieve
     * @return the cache or null, if none exists.
     */
    @SuppressWarnings("WeakerAccess")
    public static AudioCacheMap getCache(String cacheFilename) {
        // A null or empty name, or a registry that has not been created yet, gives null without
        // touching the registry.
        AudioCacheMap cache = null;
        if (cacheFilename != null && cacheFilename.length() > 0 && caches != null) {
            cache = caches.get(cacheFilename);
        }
        return cache;
    }

    /**
     * Reports whether markFileNotFound has flagged this name. The name must not be null, because
     * length() is called on it; an empty name gives false without reading preferences.
     */
    static boolean isFileNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
            if (preferences != null) {
                // The flag key is "notfound_" followed by the file name, and a name that was never
                // flagged reads as false.
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Flags a cache file as missing, so that later isFileNotFound calls for that name return true.
     * A null or empty name is skipped.
     */
    private static void markFileNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply() commits the change in memory at once and writes it to disk in the
                    // background, so this method does not wait on storage.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Both times start at 0, so this is false until a change is made. For example, a change at
     * 5000 after a save at 4000 gives true; a SAVED result at 6000 then makes it false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The status goes out as its enum name string, with the item key placed in the FILE extra.
     */
    private void broadcastStatusChange(String filename, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.lordenia.gims.sans.net.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordenia.gims.sans.net.extra.STATUS", status.name());
        intent.putExtra("com.lordenia.gims.sans.net.extra.FILE", filename);
        // localBroadcastManager is assigned in onCreate, so this must not run before onCreate.
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void updateProgress(String fromUri, int progress) {
        // Does nothing when cacheMap is null, which is the case after onDestroy.
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        // Does nothing when cacheMap is null; status changes otherwise go through the map.
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * Sets the item's flag in the current map; DOWNLOADED sets it to true and deleteCache sets it
     * to false. Does nothing without a map.
     */
    public void setItemFlag(String fromUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(fromUri, flag);
        }
    }

    /**
     * Makes the cache registered for the filename the current one, or creates, registers and
     * loads a new cache if none is registered.
     *
     * @param filename      the filename associated with the new cache.
     * @param mergeExisting if true, merge values from the existing cache.
     */
    void switchCache(String filename, boolean mergeExisting) {
        // When no map is registered for the name, a new empty one is created and registered before
        // loadCache runs, so a later switchCache for the same name finds it instead of creating
        // another.
        AudioCacheMap mapCache = getCache(filename);
        if (mapCache == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = cacheItemListener;
            registerCache(filename, cacheMap);
            loadCache(filename);
        } else {
            // A registered map may have been used by another instance or left detached by
            // onDestroy, so it is given this service's callback and listener again before use.
            mapCache.deleteCallback = deleteCallback;
            mapCache.statusListener = cacheItemListener;
            // mergeFrom is called on the registered map with the map in use so far, so the entries
            // held in memory are carried into it. The step is skipped when both are the same
            // object.
            if (mergeExisting && cacheMap != null && mapCache != cacheMap) {
                mapCache.mergeFrom(cacheMap);
            }

            cacheMap = mapCache;
        }

        // Set in both branches, so download results that carry this name count as results for the
        // current cache from now on.
        currentFilename = filename;
    }

    //
    // Broadcast actions
    //

    @Override
    public boolean downloadFile(final String fromUri) {
        // Plain request: keep an existing cached file, and neither autoplay nor send a pending
        // intent.
        return download(fromUri, false, false, null);
    }

    @SuppressWarnings("WeakerAccess")
    public boolean download(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean success = false;
        // A repeat request for a uri still in flight returns true without adding to the count, so
        // each pending uri is counted once.
        if (isPendingDownload(fromUri)) {
            success = true;
        } else {
            // One shared builder is reused, so clearing the content text here also clears the file
            // name left by an earlier progress update.
            Notification notification = getNotificationBuilder().setContentText("")
                    .build();
            // Each request adds one to the count and enters the foreground; one that is handed to
            // the downloader is balanced by its DOWNLOADED, CANCELLED or ERROR, any other below.
            activeDownloads++;
            // The same notification id is later updated by PROGRESS broadcasts and removed by
            // stopForeground(true) when the count reaches zero.
            startForeground(R.id.audio_download_notification, notification);

            if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
                // With overwrite set, the existing entry is ignored and the file is downloaded
                // again.
                if (!overwrite && cacheMap.hasFile(fromUri)) {
                    final String toPath = cacheMap.getFilePath(fromUri);
                    // An entry whose file is gone from disk leaves success false, so the uri is
                    // downloaded again below.
                    if (new File(toPath).exists()) {
                        success = true;

                        // The item is set to READY, and listeners get ALREADY_IN_CACHE with the
                        // stored path in place of a DOWNLOADED broadcast.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.lordenia.gims.sans.net.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.lordenia.gims.sans.net.extra.FROM_URI", fromUri);
                        intent.putExtra("com.lordenia.gims.sans.net.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(intent);
                    }
                }

                // If the network is unavailable, success stays false.
                if (!success) {
                    // When NetworkChecker reports no network, no status changes and the method
                    // returns false.
                    if (NetworkChecker.isAvailable()) {
                        // QUEUED marks the wait until the downloader starts; DOWNLOADING is set
                        // later, when the downloader broadcasts it.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                        if (cacheMap != null && fromUri.length() > 0) {
                            (new File(cacheMap.getDirectory())).mkdirs();
                            // The new path is stored in the map before the intent is built, so the
                            // TO_PATH extra below reads it back from the map.
                            String filename = cacheMap.buildFilename(fromUri);
                            cacheMap.setFilePath(fromUri, filename);
                        }

                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.lordenia.gims.sans.net.extra.FROM_URI", fromUri);
                        intent.putExtra("com.lordenia.gims.sans.net.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                        intent.putExtra("com.lordenia.gims.sans.net.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.lordenia.gims.sans.net.extra.AUTOPLAY", autoplay);
                        // Tags the result with the cache that was current when the request was
                        // made. The receiver compares this tag with currentFilename, which may
                        // have changed while the download ran.
                        intent.putExtra("com.lordenia.gims.sans.net.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        // Milliseconds when the request was made, passed along with the download
                        // request.
                        intent.putExtra("com.lordenia.gims.sans.net.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra("com.lordenia.gims.sans.net.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        intent.putExtra("com.lordenia.gims.sans.net.extra.OVERWRITE", false);

                        // The list sent to the downloader holds a single entry, text/html.
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.lordenia.gims.sans.net.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                        startService(intent);
                        success = true;
                        // The uri is marked pending right after the downloader starts, so the
                        // check below keeps the count raised for it.
                        addPendingDownload(fromUri);
                    }
                }
            }

            // A file already in the cache, no network or no uri: nothing is downloaded.
            if (!isPendingDownload(fromUri)) {
                // Requests not handed to the downloader give back their count at once. For
                // example, with one download running, a request for a cached file takes the count
                // from 1 to 2 and back to 1, and the notification stays.
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    // Reached when no other download holds the foreground; the notification is
                    // removed together with the foreground state.
                    stopForeground(true);
                }
            }
        }

        return success;
    }

    @Override
    public boolean hasEntry(String fromUri) {
        boolean successful = false;
        if (cacheMap != null) {
            // True when the map knows the uri, whether or not a file for it was downloaded; false
            // when there is no map.
            successful = cacheMap.hasEntry(fromUri);
        }
        return successful;
    }

    @Override
    public boolean isCachedFile(String fromUri) {
        boolean successful = false;
        if (cacheMap != null) {
            // Unlike hasEntry, this asks the map whether a file is recorded for the uri. It does
            // not check that the file still exists on disk.
            successful = cacheMap.hasFile(fromUri);
        }
        return successful;
    }

    @Override
    public String getCachePath(String fromUri) {
        String filename = "";
        if (cacheMap != null) {
            // With no map the result is the empty string; otherwise it is whatever path the map
            // holds for the uri.
            filename = cacheMap.getFilePath(fromUri);
        }

        return filename;
    }

    @Override
    public CacheItem getCacheItem(String fromUri) {
        CacheItem cacheItem;
        if (cacheMap != null) {
            // With no map, CacheItem.empty() is returned instead of null, so callers can use the
            // result without a null check.
            cacheItem = cacheMap.getItem(fromUri);
        } else {
            cacheItem = CacheItem.empty();
        }

        return cacheItem;
    }

    @Override
    public boolean deleteCache(final String fromUri) {
        boolean successful = false;
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (cacheMap.hasFile(fromUri)) {
                    final String path = cacheMap.getFilePath(fromUri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // The delete runs through FileDeleteTask, and its callback reports the
                            // result after this method has already returned.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onDeleted(boolean deleted) {
                                    if (deleted) {
                                        // The entry is kept, its flag is set to false and its
                                        // status to READY, so it no longer counts as holding a
                                        // file.
                                        cacheMap.setFlag(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            // The file is already gone, so the map is updated at once and no
                            // DELETED broadcast is sent.
                            cacheMap.setFlag(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        }
                    }

                    successful = true;
                }

            }
        }

        return successful;
    }

    /**
     * @param fromUri the item in the cache
     * @return true if a pending download
     */
    boolean isPendingDownload(String fromUri) {
        // A null set means nothing is pending, and a null uri is never pending.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Starts loading the cache stored under the filename.
     */
    final void loadCache(String filename) {
        // For example, two LOAD_CACHE requests for the same name in a row start one loader; the
        // second is ignored until a loader result clears loadingFilename.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lordenia.gims.sans.net.extra.FILENAME", filename);
            // Set before the loader starts, so a request that arrives while it runs is refused by
            // the check above.
            loadingFilename = filename;

            startService(intent);
            // Loading a queued name satisfies the queue, so the same name is not loaded again when
            // a save ends.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Save a cache
     */
    final void saveCache(String filename) {
        // Saves the current map under the given name, which may differ from currentFilename.
        // Nothing is saved when the map is null.
        startSaving(filename, cacheMap);
    }

    private void startSaving(String filename, AudioCacheMap cache) {
        // Saving the same name a second time is refused until the saver reports back for it; a
        // null map or an empty name is also refused.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is put into the registry under the target name before the saver starts, so
            // it is registered under that name while the saver runs.
            AudioCacheService.registerCache(filename, cache);
            intent.putExtra("com.lordenia.gims.sans.net.extra.FILENAME", filename);
            savingFilename = filename;
            // The saver is started as a foreground service through ContextCompat, which falls back
            // to a plain start on older platforms.
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If there are any changes to the current cache since the last save, save the cache.
     */
    private void saveCurrentFile() {
        // Skips the save when nothing changed since the last confirmed save, or when nothing has
        // changed at all.
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Tells listeners that a download finished, giving the source uri and the local path it was
     * saved to.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lordenia.gims.sans.net.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordenia.gims.sans.net.extra.FROM_URI", fromUri);
        intent.putExtra("com.lordenia.gims.sans.net.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only when a loaded map was made current or merged in; the extra carries the loaded file
     * name.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lordenia.gims.sans.net.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordenia.gims.sans.net.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a file behind a cache entry is deleted, from either deleteCache or the map's
     * delete callback.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lordenia.gims.sans.net.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordenia.gims.sans.net.extra.FROM_URI", fromUri);
        intent.putExtra("com.lordenia.gims.sans.net.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE extra and no message, used when no text is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lordenia.gims.sans.net.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordenia.gims.sans.net.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The message goes in ERROR_MESSAGE and the item or file it concerns goes in FILE.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.lordenia.gims.sans.net.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordenia.gims.sans.net.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.lordenia.gims.sans.net.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the FILENAME extra, not FILE, for the load or save that was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lordenia.gims.sans.net.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordenia.gims.sans.net.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * @return the builder for the notification
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused for every download notification. The channel id "audio_cache"
        // matches the channel created in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        // The builder is mutable, so text or progress set by one caller stays until another caller
        // changes it.
        return notificationBuilder;
    }

    /**
     * Records this uri as a pending download, so that it is reported as pending until
     * its download ends.
     *
     * @param fromUri the item in the cache
     */
    private void addPendingDownload(String fromUri) {
        // The set is created on first use and reset to null when emptied, so each new batch of
        // downloads starts a new set.
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder wrapping this service is returned for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be assigned before any receiver is registered or any broadcast helper runs.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // NotificationChannel exists from API 26 on; earlier versions use the builder without a
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // VISIBILITY_SECRET keeps the download notification off the lock screen, and the lines
            // below turn off badge, lights and vibration.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // AudioCacheMap.EMPTY is replaced with a map of this service's own, so status changes are
        // not applied to that shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }

        // From here on, status changes in the current map reach cacheItemListener and so move
        // lastChangeTime forward.
        cacheMap.statusListener = cacheItemListener;

        if (downloaderReceiver == null) {
            // The downloader's results for every cache arrive through this filter;
            // FileDownloaderReceiver sorts out which cache each result belongs to.
            IntentFilter filter = new IntentFilter("com.lordenia.gims.sans.net.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lordenia.gims.sans.net.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lordenia.gims.sans.net.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lordenia.gims.sans.net.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lordenia.gims.sans.net.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lordenia.gims.sans.net.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lordenia.gims.sans.net.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lordenia.gims.sans.net.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The guard is reset once saver results can be received again, so the next save is
                // not refused.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lordenia.gims.sans.net.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lordenia.gims.sans.net.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lordenia.gims.sans.net.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lordenia.gims.sans.net.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // The guard is reset once loader results can be received again, so the next load
                // is not refused.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            // The updater reports back on downloads it recorded in caches other than the current
            // one.
            IntentFilter filter = new IntentFilter("com.lordenia.gims.sans.net.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lordenia.gims.sans.net.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lordenia.gims.sans.net.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            // Receivers are removed first, so no result reaches this instance after its map is
            // detached below.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the guard lets saveCurrentFile below start a save even if one was already
            // running. Its SAVED result is not received here, since the saver receiver is already
            // gone.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Changes not yet saved are written before the map is released.
        saveCurrentFile();

        if (cacheMap != null) {
            // The map stays in the static registry after this instance ends, so its callbacks are
            // cleared to stop it calling into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // No extra handling when the task is removed; the service follows the default behaviour.
        super.onTaskRemoved(rootIntent);
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        // No cache memory is trimmed here; only the default handling runs.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null here. START does no work of its own; starting
        // the service is enough to run onCreate.
        String action = intent.getAction();

        if (!action.equals("com.lordenia.gims.sans.net.AudioCache.action.START")) {
            if (action.equals("com.lordenia.gims.sans.net.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.lordenia.gims.sans.net.extra.FILENAME");
                // A SAVE_CACHE request without a file name saves under the current cache name, if
                // there is one.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }

                // With ONLY_IF_CHANGED set, the save happens only when hasUnsavedChanges is true.
                if (intent != null && intent.getBooleanExtra("com.lordenia.gims.sans.net.extra.ONLY_IF_CHANGED", false)) {
                    if (hasUnsavedChanges()) {
                        saveCache(filename);
                    }
                } else {
                    saveCache(filename);
                }
            } else if (action.equals("com.lordenia.gims.sans.net.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.lordenia.gims.sans.net.extra.FILENAME");
                // A LOAD_CACHE request without a file name reloads the current cache, if there is
                // one.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }

                loadCache(filename);
            } else if (action.equals("com.lordenia.gims.sans.net.AudioCache.action.SET_ITEM")) {
                // Accepted without any work.
            } else if ("com.lordenia.gims.sans.net.AudioCache.action.DOWNLOAD".equals(action)) {
                // Missing boolean extras count as false, and a missing autoplay intent is passed
                // on as null.
                download(intent.getStringExtra("com.lordenia.gims.sans.net.extra.FROM_URI"),
                        intent.getBooleanExtra("com.lordenia.gims.sans.net.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.lordenia.gims.sans.net.extra.AUTOPLAY", false),
                        intent.getParcelableExtra("com.lordenia.gims.sans.net.extra.AUTOPLAY_INTENT")
                );
            } else if (action.equals("com.lordenia.gims.sans.net.AudioCache.action.DELETE")) {
                // The boolean result of deleteCache is dropped; callers learn the outcome from the
                // DELETED or ERROR broadcast.
                deleteCache(intent.getStringExtra("com.lordenia.gims.sans.net.extra.FROM_URI"));
            }
        }

        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * Receives the results of the cache loader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded map for a name is looked up in the registry, so the loader must have
            // registered it there before broadcasting LOADED.
            if ("com.lordenia.gims.sans.net.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lordenia.gims.sans.net.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean postBroadcast = false;
                    // A merge load folds another cache file into the current one and then removes
                    // that file.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.lordenia.gims.sans.net.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A merge of the current file into itself is skipped, since it would
                        // delete the file in use.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap mapCache = getCache(filename);
                            if (mapCache != null) {
                                if (mapCache != null) {
                                    mapCache.deleteCallback = deleteCallback;
                                    mapCache.statusListener = cacheItemListener;
                                    if (mapCache != cacheMap && cacheMap != null) {
                                        // The current entries are merged into the loaded map,
                                        // which then takes over as the current map.
                                        mapCache.mergeFrom(cacheMap);
                                    }

                                    // The loaded map becomes the current map.
                                    cacheMap = mapCache;

                                    // Keep the registration of the current filename pointing
                                    // at the map we are holding.
                                    registerCache(currentFilename, cacheMap);
                                }

                                // Delete the merged file and remember that it is gone.
                                File file = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                String path = file.getAbsolutePath();
                                if (file != null && file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean deleted) {
                                            // The result is not needed.
                                        }
                                    });
                                    task.execute(path);
                                }

                                // Flagging the name makes isFileNotFound report it gone even
                                // before the background delete ends. Removing the registration
                                // drops the merged map under its old name.
                                markFileNotFound(AudioCacheService.this, filename);
                                registerCache(filename, null);
                                // Marks the merged map as changed, so the next saveCurrentFile
                                // writes it under the current name. For example, merging a file
                                // into the current cache leads to a save of the combined entries
                                // when the last download ends.
                                lastChangeTime = System.currentTimeMillis();
                                postBroadcast = true;
                            }
                        }
                    } else {
                        // Only the file that is currently in use replaces the cache.
                        if (filename.equals(currentFilename)) {
                            // The map registered for the loaded name becomes current, with the
                            // in-memory map merged into it when the two are different objects.
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            postBroadcast = true;
                            // Cleared once the load is done, allowing the next loadCache for
                            // that name.
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }

                    // Listeners hear LOADED only when a map was switched or merged.
                    if (postBroadcast) {
                        broadcastLoaded(filename);
                    }
                }
            } else if ("com.lordenia.gims.sans.net.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lordenia.gims.sans.net.extra.FILENAME");
                // Results for loads other than the one in progress are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.lordenia.gims.sans.net.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.lordenia.gims.sans.net.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lordenia.gims.sans.net.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A merge file that is already missing is flagged, so later checks with
                    // isFileNotFound skip it; no error is broadcast.
                    markFileNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        // A plain load of a missing file is reported as a generic error, and the
                        // guard is released.
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.lordenia.gims.sans.net.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lordenia.gims.sans.net.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.lordenia.gims.sans.net.extra.MERGE_AND_DELETE", false);
                // Errors in merge loads are not reported to listeners.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the results of the cache saver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lordenia.gims.sans.net.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.lordenia.gims.sans.net.extra.FILENAME");
                // Only the result for the save in progress counts; results for other names are
                // ignored.
                if (filename != null && filename.equals(savingFilename)) {
                    // The time the result arrived, not the time the save started, becomes the last
                    // save time.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.lordenia.gims.sans.net.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.lordenia.gims.sans.net.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    savingFilename = "";

                    // A load queued while the save ran starts now; the cancelled and error
                    // branches below do the same.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.lordenia.gims.sans.net.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lordenia.gims.sans.net.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Listeners are told of the cancelled save, the guard is released and a queued
                    // load starts.
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.lordenia.gims.sans.net.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lordenia.gims.sans.net.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save gives a generic error, so lastSaveTime stays unchanged and a
                    // later saveCurrentFile still sees the changes.
                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the progress and results of the file downloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The cache name that download() put into the request; results without it are never
            // treated as belonging to the current cache.
            String intentFilename = intent.getStringExtra("com.lordenia.gims.sans.net.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = intentFilename != null && intentFilename.equals(currentFilename);

            if ("com.lordenia.gims.sans.net.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.lordenia.gims.sans.net.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A result is also handled when it was started for another cache, as long as
                    // the current map has an entry for the uri.
                    if (isCurrentCache || cacheMap.hasEntry(fromUri)) {
                        String filename = intent.getStringExtra("com.lordenia.gims.sans.net.extra.TO_PATH");

                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

                        // Track it as pending and tell listeners that the download started.
                        addPendingDownload(fromUri);

                        Intent fwdIntent = new Intent();
                        fwdIntent.setAction("com.lordenia.gims.sans.net.AudioCache.broadcast.DOWNLOADING");
                        fwdIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        fwdIntent.putExtra("com.lordenia.gims.sans.net.extra.FROM_URI", fromUri);
                        fwdIntent.putExtra("com.lordenia.gims.sans.net.extra.TO_PATH", filename);
                        localBroadcastManager.sendBroadcast(fwdIntent);
                    }
                }
            }

            if ("com.lordenia.gims.sans.net.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lordenia.gims.sans.net.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A download of the current cache, or of an entry it knows, becomes a
                    // downloaded file in the map.
                    if (isCurrentCache || cacheMap.hasEntry(fromUri)) {
                        String filename = intent.getStringExtra("com.lordenia.gims.sans.net.extra.TO_PATH");

                        // The flag and the DOWNLOADED status together mark a file present, and the
                        // status change triggers cacheItemListener.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.lordenia.gims.sans.net.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lordenia.gims.sans.net.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // The autoplay intent is sent once; a CanceledException from
                                    // an intent its sender cancelled is ignored.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Only count it down when it belongs to the current cache or was
                        // queued by this service.
                        boolean decrementCount = isCurrentCache;
                        // Must be read before the uri is removed from the set below, or a download
                        // from another cache would never release its count.
                        if (!decrementCount) {
                            decrementCount = isPendingDownload(fromUri);
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Listeners hear DOWNLOADED before the count drops, so they may see it
                        // before the foreground ends.
                        broadcastDownloaded(fromUri, filename);
                        if (decrementCount) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                // The last running download is done.
                                activeDownloads = 0;
                                // After the last download the current cache is saved if it
                                // changed, then the notification is removed.
                                saveCurrentFile();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache are handed to the updater, which records
                    // them in that cache.
                    if (!isCurrentCache) {
                        // A result for another cache, including one already applied above because
                        // the current map knew the uri, is also handed to the updater for the
                        // cache named in the request.
                        String filename = intent.getStringExtra("com.lordenia.gims.sans.net.extra.TO_PATH");

                        // The updater is started only when the cache name, the uri and the saved
                        // path are all non-empty.
                        if (intentFilename != null && !intentFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                filename != null && !filename.isEmpty()) {
                            Intent updateIntent = new Intent(
                                    "com.lordenia.gims.sans.net.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Every extra of the result is copied, including autoplay ones, so
                                // the updater's SAVED result can carry them back.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra("com.lordenia.gims.sans.net.extra.AUDIO_CACHE_FILENAME", intentFilename);
                            updateIntent.putExtra("com.lordenia.gims.sans.net.extra.KEY", fromUri);
                            updateIntent.putExtra("com.lordenia.gims.sans.net.extra.PATH", filename);
                            // The updater is started as a foreground service through
                            // ContextCompat, so it runs as one on newer platforms.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if ("com.lordenia.gims.sans.net.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.lordenia.gims.sans.net.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCache || cacheMap.hasEntry(fromUri))) {
                    // Missing byte counts default to 0.
                    long progress = intent.getLongExtra("com.lordenia.gims.sans.net.extra.PROGRESS_BYTES", 0);
                    long contentLength = intent.getLongExtra("com.lordenia.gims.sans.net.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.lordenia.gims.sans.net.extra.TO_PATH");

                    // Retrieve just the filepart of the filepath,
                    // we are using this ONLY to show some progress.
                    int start;
                    // Only the last path part is shown. For example, "music/a/song.mp3" shows
                    // "song.mp3", a path split by backslashes is cut at the last one, and a path
                    // with no separator is shown whole.
                    String displayFilename = "";
                    if (filePath != null) {
                        displayFilename = filePath;
                        start = filePath.lastIndexOf('/');
                        if (start < 0) {
                            start = filePath.lastIndexOf('\\');
                        }

                        if (start >= 0) {
                            displayFilename = filePath.substring(start + 1);
                        }
                    }

                    // The longs are cast to int for the notification. For example, 250000 of
                    // 1000000 bytes fills a quarter of the bar.
                    Notification notification = getNotificationBuilder().setContentText(displayFilename)
                            .setProgress((int) contentLength, (int) progress, false)
                            .build();
                    // The foreground notification id is reused, so progress replaces the
                    // notification instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.lordenia.gims.sans.net.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lordenia.gims.sans.net.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCache || cacheMap.hasEntry(fromUri))) {
                    // CANCELLED is set even when the download does not count toward this service's
                    // total.
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                    boolean decrementCount = isCurrentCache;
                    if (!decrementCount) {
                        decrementCount = isPendingDownload(fromUri);
                    }

                    // Unlike DOWNLOADED, the uri leaves the pending set only when it counts here.
                    if (decrementCount) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentFile();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.lordenia.gims.sans.net.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lordenia.gims.sans.net.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCache || cacheMap.hasEntry(fromUri))) {
                    // ERROR is set on the item before any report goes out to listeners.
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                    String message = intent.getStringExtra("com.lordenia.gims.sans.net.extra.ERROR_MESSAGE");
                    // A message from the downloader is forwarded with the uri; without one, a
                    // generic error is sent.
                    if (message != null && message.length() > 0) {
                        Intent fwdIntent = new Intent();
                        fwdIntent.setAction("com.lordenia.gims.sans.net.AudioCache.broadcast.ERROR");
                        fwdIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        fwdIntent.putExtra("com.lordenia.gims.sans.net.extra.ERROR_MESSAGE", message);
                        fwdIntent.putExtra("com.lordenia.gims.sans.net.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(fwdIntent);
                    } else {
                        broadcastError();
                    }

                    boolean decrementCount = isCurrentCache;
                    if (!decrementCount) {
                        decrementCount = isPendingDownload(fromUri);
                    }

                    // The count and pending set are handled as in the CANCELLED branch, so the
                    // last download to end still triggers the save and removal of the
                    // notification.
                    if (decrementCount) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentFile();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads recorded in caches other than the current one,
     * releasing pending uris and counts.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Results of recording downloads in caches other than the current one.
            if ("com.lordenia.gims.sans.net.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // The key is the source uri, and PATH holds the local file the updater recorded.
                String key = intent.getStringExtra("com.lordenia.gims.sans.net.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filename = intent.getStringExtra("com.lordenia.gims.sans.net.extra.PATH");

                    // Autoplay runs here because a result for another cache was not played when
                    // DOWNLOADED arrived.
                    if (intent.getBooleanExtra("com.lordenia.gims.sans.net.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lordenia.gims.sans.net.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only uris this service still counts as pending release the count;
                    // isPendingDownload being true also means the set is non-null.
                    boolean decrementCount = isPendingDownload(key);
                    if (decrementCount) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        broadcastDownloaded(key, filename);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // The last running download is done.
                            activeDownloads = 0;
                            saveCurrentFile();
                            stopForeground(true);
                        }
                    } else {
                        // Not queued here, but listeners are still told.
                        broadcastDownloaded(key, filename);
                    }
                }
            } else if ("com.lordenia.gims.sans.net.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.lordenia.gims.sans.net.extra.KEY");

                // Cancelled updates only release the count for pending uris and send nothing to
                // listeners.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentFile();
                        stopForeground(true);
                    }
                }
            } else if ("com.lordenia.gims.sans.net.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.lordenia.gims.sans.net.extra.KEY");

                // Failed updates are handled like cancelled ones: the pending uri and its count
                // are released, and no error is broadcast.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentFile();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
