package com.lordenia.gims.sans.net;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current track, a play order (sequential or shuffled) and a repeat mode.
 */
public class Playlist {

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ExpandMode { AUTOMATIC }

    /**
     * MANUAL is a Next pressed by the user; AUTOMATIC is the end of a track.
     */
    enum TrackAdvance { MANUAL, AUTOMATIC }

    /**
     * One shared empty playlist: no items and no current track.
     */
    private static final Playlist SCRATCH = new Playlist();

    String playlistId;
    String title;
    String folder;
    String fileExtension;
    String mimeType;
    String language;
    String className;
    PlaylistExpander.ExpanderState source;
    ExpandMode expandMode;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    List<AudioItem> items = new ArrayList<>();
    /** The play order under SHUFFLE: a permutation of the item indices. */
    List<Integer> shuffledItems;
    /**
     * -1 means no current track, and getCurrentItem then returns null. The setter does not check
     * the range.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Makes the playlist that the file has read.
     */
    Playlist(Audio525522_PlaylistFile file, Context context) throws IOException {
        // shuffleMode, repeatMode, items and currentIndex are required; a missing key, a wrong
        // type or an unknown enum name ends in IOException. The other keys may be absent.
        try {
            JSONObject json = file.json;
            playlistId = json.optString("playlistId", null);
            title = json.optString("title", null);
            folder = json.optString("folder", null);
            fileExtension = json.optString("fileExtension", null);
            mimeType = json.optString("mimeType", null);
            language = json.optString("language", null);
            className = json.optString("className", null);
            if (json.has("source")) {
                source = PlaylistExpander.ExpanderState.valueOf(json.getString("source"));
            }
            if (json.has("expandMode")) {
                expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            }
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                items.add(AudioItem.fromJson(array.getJSONObject(i)));
            }
            if (json.has("shuffledItems")) {
                shuffledItems = new ArrayList<>();
                JSONArray order = json.getJSONArray("shuffledItems");
                for (int i = 0; i < order.length(); i++) {
                    shuffledItems.add(order.getInt(i));
                }
            }
            // currentIndex is not checked against the items; an out-of-range value acts as no
            // current track.
            currentIndex = json.getInt("currentIndex");
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad playlist file", e);
        }
    }

    private JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(item.toJson());
        }
        // put with a null value removes the key, so null fields are left out of the file and read
        // back as null.
        JSONObject json = new JSONObject().put("playlistId", playlistId).put("title", title).put("folder", folder)
                .put("fileExtension", fileExtension).put("mimeType", mimeType).put("language", language)
                .put("className", className).put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex).put("items", array);
        if (source != null) {
            json.put("source", source.name());
        }
        if (expandMode != null) {
            json.put("expandMode", expandMode.name());
        }
        if (shuffledItems != null) {
            json.put("shuffledItems", new JSONArray(shuffledItems));
        }
        return json;
    }

    /**
     * A playlist of remote tracks is kept in a file by the playlist manager and expanded again
     * when that file is stale; one of local tracks only is built directly from the resources.
     */
    static boolean isExpandable(Context context) {
        // Returns true as soon as one track type is not LOCAL; an empty array gives false.
        for (String type : context.getResources().getStringArray(R.array.Audio525522_track_types)) {
            if (AudioItem.TrackType.parse(type) != AudioItem.TrackType.LOCAL) {
                return true;
            }
        }
        return false;
    }

    static Playlist getScratch() {
        return SCRATCH;
    }

    int size() {
        return items.size();
    }

    /**
     * The same playlist, whatever its contents: the ids match.
     */
    boolean isSameAs(Playlist other) {
        // Null ids never match, not even two nulls.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int currentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    boolean isPlayable(int index) {
        String url = getItemUrl(index);
        // An out-of-range index or an empty url is not playable.
        return url != null && url.length() > 0;
    }

    /**
     * Moves to the track before the current one in the play order; before the first, only
     * ALL_TRACKS wraps to the last.
     *
     * @return false when the current track stays
     */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track, positionOf gives -1, so position is -2. Before the first track,
        // ALL_TRACKS goes to the last: with 5 tracks, position -1 becomes 4.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the next track in the play order. At the end of a track ONE_TRACK plays it again;
     * after the last track only ALL_TRACKS wraps to the first.
     *
     * @return false when there is no next track
     */
    boolean advance(TrackAdvance how) {
        if (items.isEmpty()) {
            return false;
        }
        // Only the end of a track repeats under ONE_TRACK; a manual Next moves on.
        if (how == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track, position is 0, the first in play order. With order [2, 0, 1] and
        // current 1 at position 2, the next position 3 is past the end, so ALL_TRACKS wraps to
        // position 0, index 2.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Makes a new shuffled play order.
     */
    void shuffle() {
        // shuffleMode is not changed. The order must be made again when the item count changes, or
        // isShuffled falls back to the item order.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffledItems = order;
    }

    private boolean isShuffled() {
        // An order whose size differs from the items, or no order at all, is ignored, and the item
        // order is used.
        return shuffleMode == ShuffleMode.SHUFFLE && shuffledItems != null && shuffledItems.size() == items.size();
    }

    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // A permutation holds each index once, so indexOf gives its single position.
        return isShuffled() ? shuffledItems.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return isShuffled() ? shuffledItems.get(position) : position;
    }

    /**
     * Builds a playlist from the four parallel track arrays. The playlist manager's expansion
     * polls its state and may cancel it from another thread.
     */
    static class PlaylistExpander {

        enum ExpanderState { RESOURCES, PENDING, RUNNING, DONE }

        /**
         * Read and written from different threads, hence volatile; so is cancelled.
         */
        volatile ExpanderState state = ExpanderState.PENDING;
        ExpanderState source;
        String playlistId;
        String title;
        String folder;
        String fileExtension;
        String mimeType;
        String language;
        String className;
        ExpandMode expandMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean cancelled;

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        /**
         * Adds a track for each index of the arrays, which are parallel.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel stops adding between tracks and keeps the ones already added. titles,
            // descriptions and types need at least files.length entries.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
            }
            return this;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * @return the playlist, or null when cancelled
         */
        Playlist build() {
            // A cancelled build returns null with state left at RUNNING; only a finished build
            // reaches DONE.
            state = ExpanderState.RUNNING;
            if (cancelled) {
                return null;
            }
            Playlist p = new Playlist();
            p.playlistId = playlistId;
            p.title = title;
            p.folder = folder;
            p.fileExtension = fileExtension;
            p.mimeType = mimeType;
            p.language = language;
            p.className = className;
            p.source = source;
            p.expandMode = expandMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // The tracks are copied into the playlist's own list, so later addTracks calls leave
            // it unchanged. The new playlist has no shuffle order and no current track.
            p.items.addAll(tracks);
            state = ExpanderState.DONE;
            return p;
        }
    }

    /**
     * The playlist's file in the app's private storage: JSON, with the time it was written.
     */
    static class Audio525522_PlaylistFile {

        enum FileState { LOADING, SAVING, DONE, FAILED, CANCELLED }

        volatile FileState state;
        long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        Audio525522_PlaylistFile() {
            this(null);
        }

        Audio525522_PlaylistFile(Playlist p) {
            playlist = p;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void load(Context context, String filename) throws IOException {
            // A cancel made before loading keeps its CANCELLED state.
            if (!isCancelled()) {
                state = FileState.LOADING;
            }
            StringBuilder text = new StringBuilder();
            // A missing file throws here, leaving state at LOADING, or at CANCELLED.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                String line;
                // Cancel is checked between lines. readLine drops line breaks, which JSON text
                // does not need, since breaks inside strings are escaped.
                while (!isCancelled() && (line = reader.readLine()) != null) {
                    text.append(line);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text.toString());
                // A file without a timestamp counts as FAILED, just like one that is not JSON.
                timestamp = json.getLong("timestamp");
                state = FileState.DONE;
            } catch (JSONException e) {
                state = FileState.FAILED;
            }
        }

        void write(DataOutputStream out) throws IOException {
            try {
                // The timestamp is the time of writing. This needs a playlist; a file made with no
                // argument has none.
                out.write(playlist.toJson().put("timestamp", System.currentTimeMillis()).toString()
                        .getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
