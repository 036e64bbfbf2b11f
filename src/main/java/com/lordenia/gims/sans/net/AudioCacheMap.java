/*
 * Keeps one cache entry per track url in a concurrent map and persists the whole map as one JSON
 * object in the app's private files. Any setter that names an unknown url creates an empty entry
 * for it, changes one field, and then reports the entry's status to statusListener. setFilePath
 * also deletes the file the entry named before when the name changes, and reports that to
 * deleteCallback. The readers answer false, null or the empty item for a null or unknown url, and
 * load and save form the JSON round trip.
 */
package com.lordenia.gims.sans.net;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries by track url. Each change is reported to statusListener; a file that a
 * new file path replaces is deleted and reported to deleteCallback.
 */
final class AudioCacheMap {

    /**
     * Receives the url, the full path of the replaced file and whether File.delete succeeded on
     * it.
     */
    interface DeleteCallback {
        void onDeleted(String fromUri, String toPath, boolean deleted);
    }

    /**
     * Has no delete callback, and starts with no entries.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Set after construction and read once per change, so it can be replaced or cleared between
     * changes.
     */
    public CacheService.CacheStatusListener statusListener;
    public DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Creates an empty entry on first use, so every setter works for a url this map has never
     * seen.
     */
    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    private void changed(String fromUri, CacheItem item) {
        // Copied to a local so that a clear between the null check and the call cannot leave a
        // null to call; only the status is sent, even when progress, flag or file name changed.
        CacheService.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, item.status);
        }
    }

    void setProgress(String fromUri, int progress) {
        CacheItem item = entry(fromUri);
        item.progress = progress;
        changed(fromUri, item);
    }

    void setStatus(String fromUri, CacheItem.CacheStatus status) {
        CacheItem item = entry(fromUri);
        item.status = status;
        changed(fromUri, item);
    }

    void setFlag(String fromUri, boolean flag) {
        CacheItem item = entry(fromUri);
        item.temporary = flag;
        changed(fromUri, item);
    }

    void setFilePath(String fromUri, String path) {
        CacheItem item = entry(fromUri);
        String name = new File(path).getName();
        // Only a different earlier name causes a delete, so setting the same path twice, or the
        // first path, deletes nothing. Example: an entry holding abc.mp3 given /x/def.mp3 deletes
        // abc.mp3 in getDirectory.
        if (item.fileName != null && !item.fileName.equals(name)) {
            File old = new File(getDirectory(), item.fileName);
            if (old.exists()) {
                boolean deleted = old.delete();
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onDeleted(fromUri, old.getPath(), deleted);
                }
            }
        }
        // Only the bare name is kept; getFilePath rebuilds the full path under getDirectory,
        // whatever folder the given path had.
        item.fileName = name;
        changed(fromUri, item);
    }

    /**
     * Copies the other map's entries into this one; where both have a url, the other's wins.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // Each entry is copied, so later changes in one map don't show in the other.
            items.put(entry.getKey(), entry.getValue().copy());
        }
    }

    boolean hasEntry(String fromUri) {
        return fromUri != null && items.containsKey(fromUri);
    }

    /**
     * The entry has a downloaded file that is flagged present.
     */
    boolean hasFile(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        // Needs temporary, which setFlag sets, plus a non-empty name; a DOWNLOADED status alone
        // does not count.
        return item != null && item.temporary && item.fileName != null && item.fileName.length() > 0;
    }

    String getFilePath(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        return item != null && item.fileName != null ? new File(getDirectory(), item.fileName).getPath() : null;
    }

    CacheItem getItem(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        // Never null, so getStatus and other callers can read fields without a check.
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheStatus getStatus(String url) {
        return getItem(url).status;
    }

    /**
     * The cache folder, on external storage.
     */
    String getDirectory() {
        Context context = AndromoApplication.getAppContext();
        return new File(context.getExternalFilesDir(null), "audio_cache").getPath();
    }

    /**
     * A file name of the url's own: a hash of the url, with the extension of its last segment.
     */
    String buildFilename(String fromUri) {
        String last = fromUri.substring(fromUri.lastIndexOf('/') + 1);
        int query = last.indexOf('?');
        if (query >= 0) {
            last = last.substring(0, query);
        }
        int dot = last.lastIndexOf('.');
        // A segment with no dot, or a url ending in a slash, gets no extension; for a.b.c only .c
        // is kept.
        String extension = dot >= 0 ? last.substring(dot) : "";
        // The same url always gives the same name, since String.hashCode depends only on the
        // characters.
        return Integer.toHexString(fromUri.hashCode()) + extension;
    }

    /**
     * Reads a map from the file in the app's private storage.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // A missing file throws FileNotFoundException from here; it passes uncaught, so callers
        // can tell it apart from a bad file.
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
        }
        try {
            // The text is decoded only after every byte is read, so a multi-byte character split
            // across two buffers stays whole.
            return fromJson(new JSONObject(text.toString("UTF-8")));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad cache file " + filename, e);
        }
    }

    void save(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces the file's earlier contents rather than appending to them.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // org.json's put removes the key for a null fileName, and fromJson's optString reads
            // that missing key back as null.
            json.put(entry.getKey(), new JSONObject().put("status", item.status.name()).put("fileName", item.fileName)
                    .put("flag", item.temporary).put("progress", item.progress));
        }
        return json;
    }

    private static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject value = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.status = CacheItem.CacheStatus.valueOf(value.getString("status"));
            item.fileName = value.optString("fileName", null);
            // flag and progress must be present; if one is missing, JSONException is thrown, and
            // load turns it into an IOException.
            item.temporary = value.getBoolean("flag");
            item.progress = value.getInt("progress");
            map.items.put(key, item);
        }
        return map;
    }
}
