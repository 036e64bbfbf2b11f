package com.lordenia.gims.sans.net;

/**
 * A live stream's status as its server's SHOUTcast v1 statistics page (/7.html) gives it.
 */
final class MediaItem {
    /**
     * empty() hands out this one instance; its fields are writable, and a change to them shows for
     * every caller.
     */
    private static final MediaItem EMPTY = new MediaItem();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String streamTitle = "";

    static MediaItem empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Reads the page's body, CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE, inside its HTML tags. The song title may hold commas.
     *
     * @return the item, or null when the page is not such a body
     */
    static MediaItem parse(String page) {
        // Tags are stripped, then a split limit of 7 keeps commas in the title:
        // "<body>3,1,10,100,2,128,Song, Live</body>" gives the title "Song, Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // An empty page, or one with fewer than six commas, is not a statistics body.
        if (fields.length < 7) {
            return null;
        }
        MediaItem item = new MediaItem();
        try {
            item.currentListeners = Integer.parseInt(fields[0].trim());
            item.status = Integer.parseInt(fields[1].trim());
            item.peakListeners = Integer.parseInt(fields[2].trim());
            item.maxListeners = Integer.parseInt(fields[3].trim());
            item.uniqueListeners = Integer.parseInt(fields[4].trim());
            item.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        item.streamTitle = fields[6].trim();
        return item;
    }
}
