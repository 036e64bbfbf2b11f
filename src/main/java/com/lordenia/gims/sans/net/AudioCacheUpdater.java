package com.lordenia.gims.sans.net;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks
 * KEY as downloaded to PATH in AUDIO_CACHE_FILENAME, saves that file and broadcasts SAVED or ERROR
 * with the request's extras. It runs in the foreground, as it is started.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.lordenia.gims.sans.net.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.lordenia.gims.sans.net.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions return before startForeground, so they show no notification.
        if (!"com.lordenia.gims.sans.net.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        startForeground(R.id.audio_download_notification + 2, AudioCacheSaver.notification(this));
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // A file that is not registered is read from storage. If it does not exist yet, an
            // empty map is used, and saving below creates the file.
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Replacing an earlier recorded file name deletes that file. Each setter notifies a
            // registered map's listener, the last time with DOWNLOADED.
            map.setFilePath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // A registered map keeps these changes in memory even when saving fails.
            map.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
        stopForeground(true);
    }
}
