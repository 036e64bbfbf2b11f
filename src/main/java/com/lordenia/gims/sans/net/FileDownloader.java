/*
 * Runs each download intent in turn on the IntentService's single worker thread. Cancel requests
 * are recorded earlier, in onStartCommand on the main thread, into a static map that the worker
 * reads. A request that passes the checks is streamed into a .part file beside the target, and
 * that file is renamed onto the target only after the whole body is written. Progress is broadcast
 * every 64 KiB. Each failure deletes the part file and broadcasts ERROR with a message.
 */
package com.lordenia.gims.sans.net;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH with an HTTP GET, one request at a time. Each broadcast,
 * DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED, carries the request's extras. The CANCEL
 * action cancels the downloads of FROM_URI requested before its TIMESTAMP, running or queued.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.lordenia.gims.sans.net.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.lordenia.gims.sans.net.FileDownloader.broadcast.";
    private static final String EXTRA = "com.lordenia.gims.sans.net.extra.";

    /**
     * Holds the latest cancel time for each FROM_URI. It is concurrent because the main thread
     * writes it while the worker thread reads it.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded before queuing because the worker handles intents in order. If the cancel
        // waited in the queue, a running download would only see it after it had finished. With no
        // TIMESTAMP, the cancel uses the current time, which covers every request made so far.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // The cancel intent is still queued, and onHandleIntent returns on it without doing
        // anything.
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelled(String fromUri, long requested) {
        Long cancelTime = cancelTimes.get(fromUri);
        // Equal times count as cancelled, so a cancel at 1000 covers a request with TIMESTAMP
        // 1000.
        return cancelTime != null && cancelTime >= requested;
    }

    private void broadcast(String what, Intent request) {
        broadcast(new Intent(BROADCAST + what).putExtras(request));
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    private void error(Intent request, String message) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtras(request).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // A missing TIMESTAMP reads as 0, so any recorded cancel for this url covers the request.
        long requested = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        if (isCancelled(fromUri, requested)) {
            broadcast("CANCELLED", intent);
            return;
        }
        // An existing target counts as already downloaded unless OVERWRITE is set.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast("DOWNLOADED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);
        // Writing to a side file means the target only appears once the download is complete.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                error(intent, "HTTP " + code);
                return;
            }
            String type = connection.getContentType();
            // Keeps only the media type, lowercased: "Audio/MPEG; charset=x" becomes "audio/mpeg".
            // A missing header becomes the empty string.
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                error(intent, "Unacceptable content type " + mimeType);
                return;
            }
            // This is -1 when the server gives no length, and it is sent as-is in TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            long reported = 0;
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // A read of 0 or -1 ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (isCancelled(fromUri, requested)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Sends progress each time at least 65536 new bytes have been written, which
                    // is every eighth read when reads fill the buffer.
                    if (done - reported >= 65536) {
                        reported = done;
                        broadcast(new Intent(BROADCAST + "PROGRESS").putExtras(intent)
                                .putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // Checked again because the loop ends on a cancel without broadcasting anything, and a
            // cancel that arrives after the last read is also caught here.
            if (isCancelled(fromUri, requested)) {
                part.delete();
                broadcast("CANCELLED", intent);
            } else if (part.renameTo(target)) {
                broadcast("DOWNLOADED", intent);
            } else {
                part.delete();
                error(intent, "Unable to write " + target.getPath());
            }
        } catch (IOException | ClassCastException e) {
            part.delete();
            error(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
