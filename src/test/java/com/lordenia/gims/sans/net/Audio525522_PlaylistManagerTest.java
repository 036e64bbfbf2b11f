/*
 * Tests the playlist manager service through its intents (SAVE, load, CANCEL and EXPAND) and the
 * local broadcasts it sends back, which are recorded in heard as short strings. The playlist is
 * saved as a JSON file in the app's files folder. When the screen starts it loads that file; when
 * the file is missing or stale the manager expands the playlist and saves it again, and a playlist
 * of local tracks only needs none of this. The manager's current playlist is static, so setUp
 * clears it before each test.
 */
package com.lordenia.gims.sans.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio525522_PlaylistManagerTest {
    /**
     * Actions are PREFIX + "action." + name, broadcasts are PREFIX + "broadcast." + name, and
     * extras use the separate PlaylistManager ".extra." prefix.
     */
    private static final String PREFIX = "com.lordenia.gims.sans.net.Audio525522.PlaylistManager.";
    private static final String FILE = "Audio525522_playlist.json";

    private Host host;
    /**
     * Each broadcast is recorded by its name, plus ":" and the STATUS extra when one is present,
     * for example "PLAYLIST_NOT_LOADED:NOT_FOUND".
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // An intent that carries the default category matches only if the filter lists that
        // category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.lordenia.gims.sans.net.PlaylistManager.extra.STATUS");
                heard.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()) + (status != null ? ":" + status : ""));
            }
        }, filter);
        // Clears the static playlist so a test cannot see one left over by an earlier test.
        Audio525522_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Builds the playlist from the four resource arrays (files, titles, descriptions, types) under
     * the screen's playlist id.
     */
    private Playlist shippedPlaylist() {
        Resources res = host.app.getResources();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio525522/playlist_965991_850686_525522", null);
        return expander.addTracks(res.getStringArray(R.array.Audio525522_track_files), res.getStringArray(R.array.Audio525522_track_titles),
                res.getStringArray(R.array.Audio525522_track_descriptions), res.getStringArray(R.array.Audio525522_track_types)).build();
    }

    /**
     * The broadcasts of the save itself are cleared so they don't show up in the calling test's
     * checks.
     */
    private void save(Playlist p) {
        Audio525522_PlaylistManager.setCurrentPlaylist(p);
        host.app.startService(new Intent(PREFIX + "action.SAVE", null, host.app, Audio525522_PlaylistManager.class)
                .putExtra("com.lordenia.gims.sans.net.PlaylistManager.extra.FILENAME", FILE));
        host.run();
        heard.clear();
    }

    private List<String> titles(Audio525522 activity) {
        return Host.rowTitles((RecyclerView) activity.findViewById(R.id.recycler));
    }

    @Test
    public void saveThenLoadGivesBackTheSamePlaylist() {
        Playlist saved = shippedPlaylist();
        saved.setCurrentIndex(2);
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.shuffle();
        save(saved);
        Audio525522_PlaylistManager.setCurrentPlaylist(null);
        host.app.startService(Audio525522_PlaylistManager.createLoadIntent(host.app, FILE));
        host.run();
        Playlist loaded = Audio525522_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), heard);
        assertEquals(saved.playlistId, loaded.playlistId);
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.shuffledItems, loaded.shuffledItems);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(2, loaded.currentIndex());
    }

    @Test
    public void aRunningServiceTakesTheNewVersionOfItsPlaylist() {
        AudioService service = host.service(AudioService.class);
        Playlist held = shippedPlaylist();
        service.setPlaylist(held);
        Playlist other = shippedPlaylist();
        other.playlistId = "another";
        save(other);
        host.app.startService(Audio525522_PlaylistManager.createLoadIntent(host.app, FILE));
        host.run();
        assertEquals(held, service.getPlaylist());
        save(shippedPlaylist());
        host.app.startService(Audio525522_PlaylistManager.createLoadIntent(host.app, FILE));
        host.run();
        assertEquals(Audio525522_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertTrue(held != service.getPlaylist());
    }

    @Test
    public void firstStartExpandsAndSavesAndTheSecondLoadsTheFile() throws Exception {
        Audio525522 first = Robolectric.buildActivity(Audio525522.class).setup().get();
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        File file = host.app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(4, json.getJSONArray("items").length());
        assertEquals(Arrays.asList("Morning", "Evening", "Night", "Live radio"), titles(first));

        heard.clear();
        Audio525522 second = Robolectric.buildActivity(Audio525522.class).setup().get();
        host.run();
        assertEquals("PLAYLIST_LOADED", heard.get(0));
        assertEquals(Arrays.asList("Morning", "Evening", "Night", "Live radio"), titles(second));
    }

    @Test
    public void aStaleFileIsExpandedAndSavedAgain() throws Exception {
        save(shippedPlaylist());
        File file = host.app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        Files.write(file.toPath(), json.put("timestamp", twoDaysAgo).toString().getBytes(StandardCharsets.UTF_8));
        Robolectric.buildActivity(Audio525522.class).setup();
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertTrue(json.getLong("timestamp") > twoDaysAgo + 86400000L);
    }

    @Test
    public void theScreenShowsTheLoadedList() {
        Playlist saved = shippedPlaylist();
        // Index 3 is removed before index 0 so the first removal doesn't shift the second;
        // "Evening" and "Night" are left.
        saved.items.remove(3);
        saved.items.remove(0);
        save(saved);
        Audio525522 activity = Robolectric.buildActivity(Audio525522.class).setup().get();
        host.run();
        assertEquals("PLAYLIST_LOADED", heard.get(0));
        assertEquals(Arrays.asList("Evening", "Night"), titles(activity));
    }

    @Test
    public void cancelStopsALoad() {
        save(shippedPlaylist());
        Audio525522_PlaylistManager.setCurrentPlaylist(null);
        ServiceController<Audio525522_PlaylistManager> manager = Robolectric.buildService(Audio525522_PlaylistManager.class).create();
        manager.get().onStartCommand(Audio525522_PlaylistManager.createLoadIntent(host.app, FILE), 0, 1);
        manager.get().onStartCommand(new Intent(PREFIX + "action.CANCEL", null, host.app, Audio525522_PlaylistManager.class), 0, 2);
        host.runUntil(() -> !heard.isEmpty());
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), heard);
        assertNull(Audio525522_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aFileThatIsNotAPlaylistEndsTheLoadAsAnError() throws Exception {
        try (OutputStream out = host.app.openFileOutput(FILE, 0)) {
            out.write("{\"items\": [".getBytes(StandardCharsets.UTF_8));
        }
        host.app.startService(Audio525522_PlaylistManager.createLoadIntent(host.app, FILE));
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), heard);
        assertFalse(Audio525522_PlaylistManager.isLoading(host.app));
    }

    @Test
    public void expandingWithoutAPlaylistIsAnError() {
        host.app.startService(new Intent(PREFIX + "action.EXPAND", null, host.app, Audio525522_PlaylistManager.class));
        host.run();
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), heard);
    }

    /** The same screen in an app whose playlist holds local tracks only. */
    public static class LocalTracksOnly extends Audio525522 {
        /**
         * The wrapper is built once and cached; only the track types array is replaced, with four
         * "local" entries, and every other id goes to the base resources.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources base = super.getResources();
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        return id == R.array.Audio525522_track_types ? new String[]{"local", "local", "local", "local"}
                                : super.getStringArray(id);
                    }
                };
            }
            return resources;
        }
    }

    @Test
    public void aPlaylistOfLocalTracksIsBuiltDirectly() {
        // With local tracks only, no manager broadcast is heard, the list comes straight from the
        // resources and there is no refresh item.
        Audio525522 activity = Robolectric.buildActivity(LocalTracksOnly.class).setup().get();
        host.run();
        assertTrue(heard.isEmpty());
        assertEquals(Arrays.asList("Morning", "Evening", "Night", "Live radio"), titles(activity));
        assertNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
    }

    @Test
    public void refreshShowsASpinnerUntilTheListIsExpanded() {
        Audio525522 activity = Robolectric.buildActivity(Audio525522.class).setup().get();
        host.run();
        heard.clear();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertNull(refresh.getActionView());
    }
}
