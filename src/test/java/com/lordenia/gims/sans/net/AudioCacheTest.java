/*
 * Tests the audio cache end to end under Robolectric: a local HTTP server on a free port serves an
 * Ogg file, or an HTML page for paths ending in .html. Each test picks an entry from row 2's
 * context menu, then calls Host.run so the started services handle their intents. Its checks cover
 * the cache item's status, the file on disk, whether the cache service has left the foreground,
 * and which data source the shadow media player was given. start() builds a new Host and activity
 * but keeps the files, so a second call acts as an app restart. It needs base, so setUp calls it
 * only after the server is running.
 */
package com.lordenia.gims.sans.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class AudioCacheTest {
    /**
     * Intent extra keys are this prefix plus a name, as in EXTRA + "FILENAME" for the saver and
     * loader services.
     */
    private static final String EXTRA = "com.lordenia.gims.sans.net.extra.";

    private HttpServer server;
    private String base;
    private byte[] song;
    private Host host;
    private Audio525522 activity;
    private AudioCacheService cache;
    /**
     * Each data source the shadow media player is asked about is appended in order, so the last
     * element is the one most recently played.
     */
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The path is relative to the working directory the tests run in.
        song = Files.readAllBytes(Paths.get("stubs/files/night.ogg"));
        // Port 0 lets the system choose a free port, which base then reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only paths ending in .html get the HTML page with a text/html type;
            // aRefusedContentTypeEndsInAnErrorAndNoFile relies on this to get a type the cache
            // turns down.
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = page ? "<html>Not found</html>".getBytes(StandardCharsets.UTF_8) : song;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/ogg");
            // Passing the exact body length sends a fixed Content-Length rather than a chunked
            // response.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Every source reports a 60000 ms duration, so the later seekTo(20000) lands inside the
        // track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Starts the app, as after a restart: its files stay. */
    private void start() {
        // Host's constructor clears the static LocalBroadcastManager instance and the cache
        // registry and registers the binder services, so it must exist before the activity binds
        // to them.
        host = new Host();
        activity = Robolectric.buildActivity(Audio525522.class).setup().get();
        // Delivers the intents that the activity's setup started.
        host.run();
        cache = host.service(AudioCacheService.class);
        // Points the item behind row 2 at the local server, the same URL that url() builds, so
        // each test downloads from it.
        Audio525522_PlaylistManager.getCurrentPlaylist().getItem(2).url = base + "/files/night.ogg";
    }

    private String url() {
        return base + "/files/night.ogg";
    }

    /**
     * title is a string resource id; its text is matched against the entries of row 2's context
     * menu.
     */
    private void select(int title) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        activity.onContextItemSelected(Host.contextMenuItem(list, 2, activity.getString(title)));
    }

    private File cachedFile() {
        return new File(cache.getCachePath(url()));
    }

    @Test
    public void aDownloadLandsInTheCacheStaysAcrossARestartAndPlaysFromIt() throws Exception {
        select(R.string.audio_context_menu_download);
        host.run();
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(url()).status);
        // The cached copy must have exactly as many bytes as the file the server sent.
        assertTrue(Files.readAllBytes(cachedFile().toPath()).length == song.length);
        assertEquals(new File(cache.cacheMap.getDirectory()), cachedFile().getParentFile());
        // Once the download has finished, the cache service is expected to have left the
        // foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Called only to measure and lay out the window, so that getChildAt finds row views.
        Host.rowTitles(list);
        assertTrue(((TextView) list.getChildAt(2).findViewById(android.R.id.text2)).getText().toString()
                .endsWith(activity.getString(R.string.cache_status_downloaded)));

        // Restart: the status and file must survive, and the menu must now offer Delete for the
        // row.
        start();
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(url()).status);
        assertTrue(cache.isCachedFile(url()));
        assertNotNull(Host.contextMenuItem(list = (RecyclerView) activity.findViewById(R.id.recycler), 2,
                activity.getString(R.string.audio_context_menu_delete)));

        list.getChildAt(2).performClick();
        host.run();
        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        // The player must read the cached file rather than stream the URL.
        assertFalse(player.isStreaming());
        assertEquals(DataSource.toDataSource(cachedFile().getPath()), played.get(played.size() - 1));

        // Progress is kept in milliseconds: seeking to 20000 and pausing gives 20000, and 20000 /
        // 1000 = 20.
        player.seekTo(20000);
        host.run();
        host.app.startService(new Intent(player.getPauseAction(), null, host.app, AudioService.class));
        host.run();
        assertEquals(20, cache.getCacheItem(url()).progress / 1000);
        // Restart resets the stored position to 0.
        select(R.string.audio_context_menu_restart);
        assertEquals(0, cache.getCacheItem(url()).progress);
    }

    @Test
    public void downloadAndPlayStartsTheTrackOnceItIsCached() {
        select(R.string.audio_context_menu_download_and_play);
        host.run();
        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertEquals("Night", player.getCurrentTitle());
        assertFalse(player.isStreaming());
    }

    @Test
    public void aQueuedDownloadCanBeCancelled() {
        select(R.string.audio_context_menu_download);
        // Before host.run no service has handled the intent, so the item is still QUEUED and can
        // be cancelled.
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getCacheItem(url()).status);
        select(R.string.audio_context_menu_cancel_download);
        host.run();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(url()).status);
        assertFalse(cachedFile().exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        select(R.string.audio_context_menu_download);
        host.run();
        File file = cachedFile();
        select(R.string.audio_context_menu_delete);
        // Deletion finishes in the background; runUntil keeps running the host and polling,
        // failing after 10 seconds.
        host.runUntil(() -> !file.exists());
        host.run();
        assertFalse(cache.isCachedFile(url()));
        // A deleted item goes back to READY, not CANCELLED.
        assertEquals(CacheItem.CacheStatus.READY, cache.getCacheItem(url()).status);
    }

    @Test
    public void offlineADeleteStillRemovesTheFileAndARefusedDownloadLeavesTheForeground() {
        select(R.string.audio_context_menu_download);
        host.run();
        File file = cachedFile();
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        select(R.string.audio_context_menu_delete);
        host.runUntil(() -> !file.exists());
        host.run();
        // The download is refused offline, yet the service must still leave the foreground.
        select(R.string.audio_context_menu_download);
        host.run();
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aRefusedContentTypeEndsInAnErrorAndNoFile() {
        String page = base + "/files/night.html";
        Audio525522_PlaylistManager.getCurrentPlaylist().getItem(2).url = page;
        select(R.string.audio_context_menu_download);
        host.run();
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(page).status);
        assertFalse(new File(cache.getCachePath(page)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aSavedMapLoadsBackTheSame() throws Exception {
        // Round trip: the saver service writes the registered map to saved.dat, and the loader
        // reads it back.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilePath(url(), map.buildFilename(url()));
        map.setFlag(url(), true);
        map.setStatus(url(), CacheItem.CacheStatus.DOWNLOADED);
        map.setProgress(url(), 1234);
        // An entry with only a status and no file checks that such entries survive as well.
        map.setStatus("http://other/", CacheItem.CacheStatus.QUEUED);
        AudioCacheService.registerCache("saved.dat", map);
        host.app.startService(new Intent(host.app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "saved.dat"));
        host.run();
        // Clearing the registration makes the map that is read back come only from the file.
        AudioCacheService.registerCache("saved.dat", null);
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "saved.dat"));
        host.run();
        AudioCacheMap loaded = AudioCacheService.getCache("saved.dat");
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, loaded.getStatus(url()));
        assertEquals(map.getFilePath(url()), loaded.getFilePath(url()));
        assertTrue(loaded.hasFile(url()));
        assertEquals(1234, loaded.getItem(url()).progress);
        assertEquals(CacheItem.CacheStatus.QUEUED, loaded.getStatus("http://other/"));
    }

    @Test
    public void theScreensOldCacheIsMergedOnceAndDeleted() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus("http://old/", CacheItem.CacheStatus.STOPPED);
        // Writes a cache file under the activity's old per-screen name.
        old.save(host.app, "Audio525522_cache.dat");
        assertTrue(AudioCacheService.isFileNotFound(host.app, "Audio525522_cache.dat"));
        // Clears the cache service's preferences before the restart, so nothing stored there from
        // earlier starts carries over.
        host.app.getSharedPreferences("AudioCacheService", 0).edit().clear().commit();
        start();
        File oldFile = host.app.getFileStreamPath("Audio525522_cache.dat");
        // The merge runs in the background; the old file's removal signals that it is done.
        host.runUntil(() -> !oldFile.exists());
        assertTrue(cache.hasEntry("http://old/"));
        assertTrue(AudioCacheService.isFileNotFound(host.app, "Audio525522_cache.dat"));
        // Destroying the service and running the host writes the merged cache to audio_cache.dat,
        // where the old entry must keep STOPPED.
        cache.onDestroy();
        host.run();
        assertEquals(CacheItem.CacheStatus.STOPPED, AudioCacheMap.load(host.app, "audio_cache.dat").getStatus("http://old/"));
    }
}
