/*
 * Runs as a playlist task. doInBackground fetches /7.html from the protocol, host and port of the
 * stream url and parses the body into a MediaItem, recording an error code when that fails.
 * onPostExecute then passes either the item, or the url with the code, to the listener.
 */
package com.lordenia.gims.sans.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from the /7.html page on the stream's host and port.
 */
final class MetadataLoadTask extends PlaylistTask<String, MediaItem> {

    /** The page could not be read. */
    static final int ERROR_UNREADABLE = -1;
    /** The page was read but is not a statistics body. */
    static final int ERROR_BAD_PAGE = -3;

    interface PlaybackListener {
        void onMetadataLoaded(MediaItem metadata);

        void onError(String url, int errorCode);
    }

    private final PlaybackListener listener;
    /**
     * Both fields are set on the background thread and read afterwards in onPostExecute.
     */
    private String url;
    private int errorCode;

    MetadataLoadTask(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    protected MediaItem doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            // Only the protocol, host and port are kept. A port of -1, meaning none was given,
            // uses the protocol's default.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // SHOUTcast v1 servers give the statistics page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Stops once the body has reached 64 KiB. The final write can take it up to one
                // buffer past that limit.
                for (int n; (n = in.read(buffer)) > 0 && body.size() < 65536; ) {
                    body.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            MediaItem item = MediaItem.parse(body.toString("UTF-8"));
            if (item == null) {
                errorCode = ERROR_BAD_PAGE;
            }
            return item;
        } catch (IOException | IllegalArgumentException e) {
            errorCode = ERROR_UNREADABLE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(MediaItem item) {
        if (item != null) {
            listener.onMetadataLoaded(item);
        } else {
            listener.onError(url, errorCode);
        }
    }
}
