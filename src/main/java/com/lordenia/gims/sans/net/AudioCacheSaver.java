package com.lordenia.gims.sans.net;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map registered under FILENAME to that file and broadcasts SAVED or ERROR.
 * It runs in the foreground, as it is started.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.lordenia.gims.sans.net.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's foreground work, on AudioCacheService's channel.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.app_name)).build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The id is offset from the download notification's (+1 here, +2 in AudioCacheUpdater), so
        // each service's foreground notification stays apart from the others.
        startForeground(R.id.audio_download_notification + 1, notification(this));
        String filename = intent.getStringExtra("com.lordenia.gims.sans.net.extra.FILENAME");
        // Only a map registered with AudioCacheService is saved. A filename with no registered map
        // reports ERROR.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // Only FILENAME is sent back, whereas the loader and updater send back all the request's
        // extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.lordenia.gims.sans.net.extra.FILENAME", filename));
        // true removes the notification as well.
        stopForeground(true);
    }
}
