/*
 * Each request runs on the IntentService worker thread in a fixed order. It opens the track's
 * source, builds MediaStore values, gets a target Uri and output stream in one of two ways
 * depending on the API level, copies the bytes and then sets the default sound. Any IOException or
 * RuntimeException thrown along the way becomes the ERROR broadcast, and either way one local
 * broadcast is sent at the end.
 */
package com.lordenia.gims.sans.net;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound (RINGTONE_TYPE 1, 2 or 4, as in
 * RingtoneManager): it copies the track into the external storage folder for that kind of sound,
 * adds the copy to the MediaStore as that kind and makes it the default. It broadcasts
 * RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extras and both broadcast actions use this prefix, and each broadcast carries
     * CATEGORY_DEFAULT, so a receiver's filter needs the full action name and that category.
     */
    private static final String PREFIX = "com.lordenia.gims.sans.net.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A request without a type is handled as a notification sound.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        Intent result;
        try (InputStream in = open(item, folder)) {
            // Any type other than ringtone or alarm selects the notifications folder.
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_NOTIFICATIONS;
            // The file name is the last path segment without its query: ".../tracks/song.mp3?x=1"
            // gives "song.mp3?x=1", and splitting on "?" leaves "song.mp3".
            String name = item.url.substring(item.url.lastIndexOf('/') + 1).split("\\?")[0];
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // The three flags follow the type, so for the values 1, 2 and 4 exactly one of them is
            // true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store places the file in the folder and hands out a stream to fill it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A stream is requested only when the insert returned a Uri; a null Uri or a null
                // stream is caught by the check below.
                out = uri != null ? getContentResolver().openOutputStream(uri) : null;
            } else {
                // Before Q the file is written straight to the public folder, and the MediaStore
                // row points at it through DATA.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File target = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                // The file is created before the row is inserted, so the row's DATA path already
                // names an existing file.
                out = new FileOutputStream(target);
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            }
            // Either path can leave no Uri; throwing here sends the ERROR broadcast instead of
            // setting a default that points nowhere.
            if (uri == null || out == null) {
                throw new IOException("The media store did not take " + name);
            }
            // This try-with-resources closes the output even when a write fails; the input is
            // closed by the outer try.
            try (OutputStream copy = out) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KiB chunks until read reports the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    copy.write(buffer, 0, n);
                }
            }
            // The default is set only after the copy completes, so it always refers to a fully
            // written file; a SecurityException from here still ends in the ERROR broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type)
                    .putExtra(PREFIX + "URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            // toString gives the exception's class name followed by its message.
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * A local track from the APK's assets; a remote one from the audio cache when it holds a
     * copy, else from the network.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isLocal()) {
            // With folder "tracks" and url "a.mp3" the asset path is "tracks/a.mp3"; a null or
            // empty folder uses the url alone.
            return getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
        }
        AudioCacheMap cache = AudioCacheService.getCache(AudioCacheService.SHARED_CACHE_FILENAME);
        // Both the cache entry and the file on disk are required, so an entry whose file is gone
        // falls back to the network.
        if (cache != null && cache.hasFile(item.url) && new File(cache.getFilePath(item.url)).exists()) {
            return new FileInputStream(cache.getFilePath(item.url));
        }
        return new URL(item.url).openStream();
    }
}
