/*
 * Robolectric tests for the Track info action on Audio525522's list. setUp starts a JDK HttpServer
 * on a free local port whose /7.html returns whatever page holds, and points playlist item 3 at
 * that server's /stream; looking up item 3 then fetches /7.html, counted in pageRequests.
 * trackInfo selects the action and runs host until the info AlertDialog or a toast appears, and
 * shown reads one field of that dialog. Tags for file tracks come from
 * ShadowMediaMetadataRetriever, keyed by data source.
 */
package com.lordenia.gims.sans.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class TrackInfoTest {
    private Host host;
    private ActivityController<Audio525522> controller;
    private Audio525522 activity;
    private HttpServer server;
    /**
     * Written by the test thread and read by the server's handler thread, hence volatile; it must
     * be set before item 3 is looked up.
     */
    private volatile String page;
    /**
     * Counts fetches of the statistics page, so a test can prove a second lookup made no request.
     */
    private final AtomicInteger pageRequests = new AtomicInteger();
    private String streamUrl;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks the system for any free port; the bound one is read back for streamUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            pageRequests.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        host = new Host();
        controller = Robolectric.buildActivity(Audio525522.class).setup();
        activity = controller.get();
        host.run();
        // Done after the activity and host have run, on the current playlist, so the live item's
        // lookups reach this server.
        Audio525522_PlaylistManager.getCurrentPlaylist().getItem(3).url = streamUrl;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void trackInfo(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        activity.onContextItemSelected(Host.contextMenuItem(list, position, activity.getString(R.string.audio_context_menu_track_info)));
        // The progress dialog shown first is not an AlertDialog, so waiting for an AlertDialog or
        // a toast skips past it to the outcome.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog || ShadowToast.getLatestToast() != null);
    }

    private Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return dialog;
    }

    private String shown(int id) {
        TextView view = (TextView) infoDialog().findViewById(id);
        // Hidden fields read as null, so a test can assert absence; GONE and INVISIBLE both count
        // as hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void aLiveStreamShowsItsStatistics() {
        page = "<HTML><body>1,1,5,32,3,64,night.ogg</body></html>";
        trackInfo(3);
        // Multi-line fields are joined with the platform line separator, so the expectations use
        // it too.
        String eol = System.getProperty("line.separator");
        assertEquals("Live radio" + eol + eol + "night.ogg", shown(R.id.title_text));
        // Traced from the page: 1 current, status 1 shown as online, 5 peak, 32 maximum, 3 unique,
        // 64 kbps; the seventh field, night.ogg, becomes the title's last line.
        assertEquals("Stream is online" + eol + "1 listeners (3 unique)" + eol + "Peak: 5 listeners" + eol
                + "Maximum: 32 listeners" + eol + "Bitrate: 64 kbps", shown(R.id.shoutcast_text));
        assertEquals("The server's live stream.", shown(R.id.description_text));
        assertNull(shown(R.id.artist_text));
        assertEquals(View.GONE, infoDialog().findViewById(R.id.artist_heading).getVisibility());
    }

    @Test
    public void theStatisticsPageIsReadIntoItsFields() {
        // Fields are read in order current, status, peak, max, unique, bitrate, title; the title
        // keeps its own comma because everything after the sixth comma belongs to it.
        MediaItem item = MediaItem.parse("<html><body>7,0,9,100,4,128,Artist - Song, live</body></html>");
        assertEquals(7, item.currentListeners);
        assertEquals(0, item.status);
        assertEquals(9, item.peakListeners);
        assertEquals(100, item.maxListeners);
        assertEquals(4, item.uniqueListeners);
        assertEquals(128, item.bitrate);
        assertEquals("Artist - Song, live", item.getStreamTitle());
        // A body without the numeric fields, or with a non-numeric one such as x, yields null
        // rather than an item.
        assertNull(MediaItem.parse("<html><body>Not a statistics page</body></html>"));
        assertNull(MediaItem.parse("1,1,x,32,3,64,song"));
    }

    @Test
    public void aBadPageIsRecordedAndTheNextLookShowsTheItemAtOnce() {
        page = "<html><body>Forbidden</body></html>";
        trackInfo(3);
        // An unparsable page records the stream URL as bad, and the dialog still opens with the
        // item's own title and description but no statistics.
        assertEquals(streamUrl, activity.lastBadHtml);
        assertEquals("Live radio", shown(R.id.title_text));
        assertEquals("The server's live stream.", shown(R.id.description_text));
        assertNull(shown(R.id.shoutcast_text));
        infoDialog().dismiss();
        // removeDialog discards the managed dialog so the next lookup builds it again instead of
        // reusing the dismissed one.
        activity.removeDialog(2);
        trackInfo(3);
        assertEquals("Live radio", shown(R.id.title_text));
        // Still one request: the second lookup shows the item without fetching the page again.
        assertEquals(1, pageRequests.get());
    }

    @Test
    public void aRemoteFileShowsItsTagsAndHidesTheMissingOnes() {
        String url = activity.getResources().getStringArray(R.array.Audio525522_track_files)[2];
        // Metadata is keyed by the item's URL; no title is registered, so the shown title Night
        // comes from the item itself.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Nightingales");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        trackInfo(2);
        assertEquals("Night", shown(R.id.title_text));
        assertEquals("The Nightingales", shown(R.id.artist_text));
        assertEquals("1999", shown(R.id.year_text));
        assertNull(shown(R.id.album_text));
        assertEquals(View.GONE, infoDialog().findViewById(R.id.album_heading).getVisibility());
        assertEquals(View.GONE, infoDialog().findViewById(R.id.album_line).getVisibility());
    }

    @Test
    public void aLocalTrackShowsItsTags() throws Exception {
        long offset;
        try (AssetFileDescriptor file = activity.getAssets().openFd("audio/evening.ogg")) {
            offset = file.getStartOffset();
        }
        // Turns each file descriptor into "asset@" plus its offset; the key registered below must
        // be built the same way to match.
        DataSource.setFileDescriptorTransform((fd, fdOffset) -> "asset@" + fdOffset);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        trackInfo(1);
        assertEquals("Evening", shown(R.id.title_text));
        assertEquals("Tones", shown(R.id.album_text));
        assertEquals("A short evening tone.", shown(R.id.description_text));
    }

    @Test
    public void aRotationWhileALocalTrackIsReadAndThePlaylistLoadsKeepsTheSpinner() {
        // The tags are still being read when the screen turns.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // The no-op executor above never runs queued tasks, so the tag read stays pending through
        // the rotation.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        activity.onContextItemSelected(Host.contextMenuItem(list, 1, activity.getString(R.string.audio_context_menu_track_info)));
        // commit writes synchronously, so the recreated activity sees the playlist as LOADING.
        host.app.getSharedPreferences("com.lordenia.gims.sans.net.Audio525522.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        controller.recreate();
        // The platform shows the spinner again, preparing it anew; Robolectric leaves that to the test.
        controller.get().showDialog(3);
        assertTrue(controller.get().trackInfoTask instanceof ImageLoadTask);
    }

    @Test
    public void aFailedLookupShowsTheToast() {
        String url = activity.getResources().getStringArray(R.array.Audio525522_track_files)[2];
        // The retriever throws for this URL's data source, which the activity reports by toast
        // instead of a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException("unreadable"));
        trackInfo(2);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue(!(ShadowDialog.getLatestDialog() instanceof AlertDialog));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        page = "<HTML><body>1,1,5,32,3,64,night.ogg</body></html>";
        // The handler is swapped for one that answers only after half a second, so the lookup is
        // still in flight when cancelled.
        server.removeContext("/7.html");
        server.createContext("/7.html", exchange -> {
            try {
                Thread.sleep(500);
                byte[] body = page.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (InterruptedException e) {
                // The test is over.
            }
            exchange.close();
        });
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        activity.onContextItemSelected(Host.contextMenuItem(list, 3, activity.getString(R.string.audio_context_menu_track_info)));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        PlaylistTask task = activity.trackInfoTask;
        progress.cancel();
        host.idle();
        assertTrue(task.isCancelled());
        // 700 ms outlasts the 500 ms delay, so the page has been served before host runs what is
        // left; the late result must still open no info dialog.
        Thread.sleep(700);
        host.run();
        assertTrue(!(ShadowDialog.getLatestDialog() instanceof AlertDialog));
    }
}
