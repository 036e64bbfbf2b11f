package com.lordenia.gims.sans.net;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a stored audio cache file, registers the map under its name and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR with the request's FILENAME and MERGE_AND_DELETE extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.lordenia.gims.sans.net.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lordenia.gims.sans.net.extra.FILENAME");
        String result;
        try {
            // Only a map that was read in full is registered; on any failure nothing is
            // registered.
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // All the request's extras are copied, so FILENAME and MERGE_AND_DELETE reach the receiver
        // unchanged.
        Intent broadcast = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
