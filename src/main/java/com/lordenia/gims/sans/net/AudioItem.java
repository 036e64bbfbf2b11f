package com.lordenia.gims.sans.net;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, named in R.array.Audio525522_track_types as local (a file under the APK's
     * assets), file (a remote file) or stream (a live stream).
     */
    enum TrackType {
        LOCAL, FILE, STREAM;

        boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType parse(String name) {
            // Any other name, including null, gives FILE.
            return "local".equalsIgnoreCase(name) ? LOCAL : "stream".equalsIgnoreCase(name) ? STREAM : FILE;
        }
    }

    /**
     * One shared instance; its fields can be assigned, and a change shows in every later empty().
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    String url;
    String title;
    String description;
    String artist;
    String album;
    String year;
    TrackType type;

    AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isLocal() {
        return type == TrackType.LOCAL;
    }

    /**
     * Only a remote file can be downloaded into the audio cache.
     */
    boolean isCacheable() {
        return type == TrackType.FILE;
    }

    /**
     * A remote track's url means something to others; an asset's does not.
     */
    boolean isShareable() {
        return type != TrackType.LOCAL;
    }

    /**
     * Two items are the same track when their urls match once normalized, ignoring case.
     */
    static boolean isSameItem(AudioItem a, AudioItem b) {
        // The same object matches even with a null url, but two distinct items with a null url
        // never match.
        return a == b || (a != null && b != null && a.url != null && b.url != null
                && normalize(a.url).equalsIgnoreCase(normalize(b.url)));
    }

    /**
     * Trims the url and drops trailing slashes, so "http://host/a.ogg/ " and "http://host/a.ogg" match.
     */
    static String normalize(String url) {
        String normalized = url.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Compares url, title, description and type only; artist, album and year are ignored.
        // Unlike isSameItem, the url comparison is exact and case-sensitive.
        return ObjectUtils.equals(url, other.url) && ObjectUtils.equals(title, other.title)
                && ObjectUtils.equals(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Uses the url alone, which fits equals, since equal items have equal urls.
        return url != null ? url.hashCode() : 0;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("url", url).put("title", title).put("description", description)
                .put("type", type.name()).put("artist", artist).put("album", album).put("year", year);
    }

    static AudioItem fromJson(JSONObject json) {
        AudioItem item = new AudioItem(json.optString("url", null), json.optString("title", null),
                json.optString("description", null), TrackType.valueOf(json.optString("type", TrackType.FILE.name())));
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // createFromParcel reads this array by position: url, title and description at 0–2,
        // artist, album and year at 3–5, type at 6.
        out.writeStringArray(new String[]{url, title, description, artist, album, year, type.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] values = in.createStringArray();
            AudioItem item = new AudioItem(values[0], values[1], values[2], TrackType.valueOf(values[6]));
            item.artist = values[3];
            item.album = values[4];
            item.year = values[5];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
