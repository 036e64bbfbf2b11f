/*
 * Tests AudioService's playback states by sending it intents through Host, each carrying a track
 * index, or -1 for actions that take none. Every media source reports a 3000 ms duration, so
 * finishTrack's 3100 ms idle always carries the current track past its end and lets the completion
 * logic pick what comes next. The playlist has four tracks whose titles come from resources but
 * which all play the same asset. The tests cover play, pause and stop, both repeat modes, shuffle
 * order, and a play request that first loads another saved playlist through a PendingIntent.
 */
package com.lordenia.gims.sans.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private Host host;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // 3000 ms per track, matched by the 3100 ms idle in finishTrack.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        host = new Host();
        service = host.service(AudioService.class);
        Resources res = host.app.getResources();
        // The four "local" types match the four tracks, which puts the last track at index 3.
        playlist = new Playlist.PlaylistExpander("test", null).addTracks(res.getStringArray(R.array.Audio525522_track_files),
                res.getStringArray(R.array.Audio525522_track_titles), res.getStringArray(R.array.Audio525522_track_descriptions),
                new String[]{"local", "local", "local", "local"}).build();
        // Every track plays the same asset, so only titles and indices tell the tracks apart.
        for (AudioItem item : playlist.items) {
            item.url = "audio/morning.ogg";
        }
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        host.app.startService(new Intent(action, null, host.app, AudioService.class)
                .putExtra("com.lordenia.gims.sans.net.extra.TRACK_INDEX", index));
        host.run();
    }

    private void finishTrack() {
        // Idling 100 ms past the track's length fires its completion, and host.run then delivers
        // any intents that started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        host.run();
    }

    @Test
    public void playPauseResumeAndStop() {
        send(service.getPlayAction(), 2);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Night", service.getCurrentTitle());
        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        send(service.getPlayAction(), 2);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        send(service.getStopAction(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(host.app.getString(R.string.no_track), service.getCurrentTitle());
    }

    @Test
    public void withRepeatOffTheLastTrackStopsAtItsEnd() {
        // Index 3 is the last track, and repeat is off by default here, so playback ends.
        send(service.getPlayAction(), 3);
        finishTrack();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void repeatOneTrackPlaysTheSameTrackAgain() {
        // With ONE_TRACK, completion replays index 1, while the next action still moves on to
        // index 2.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        finishTrack();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(1, playlist.currentIndex());
        send(service.getNextAction(), -1);
        assertEquals(2, playlist.currentIndex());
    }

    @Test
    public void repeatAllTracksWrapsToTheFirst() {
        // ALL_TRACKS wraps from 3 to 0 on completion, and previous from 0 wraps back to 3.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 3);
        finishTrack();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(0, playlist.currentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(3, playlist.currentIndex());
    }

    @Test
    public void shuffleFollowsTheShuffledOrder() {
        // shuffledItems holds track indices in play order; each completion moves one position on,
        // and after the fourth track playback stops.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        send(service.getPlayAction(), playlist.shuffledItems.get(0));
        for (int position = 1; position < 4; position++) {
            finishTrack();
            assertEquals(playlist.shuffledItems.get(position).intValue(), playlist.currentIndex());
        }
        finishTrack();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void aTrackOfAnotherPlaylistPlaysOnceThatPlaylistIsLoaded() {
        Playlist saved = new Playlist.PlaylistExpander("saved", null).addTracks(new String[]{"audio/morning.ogg", "audio/evening.ogg"},
                new String[]{"One", "Two"}, new String[]{"", ""}, new String[]{"local", "local"}).build();
        Audio525522_PlaylistManager.setCurrentPlaylist(saved);
        // Saves the playlist to saved.json through the playlist manager service, then clears the
        // current playlist so the player has to load it.
        host.app.startService(new Intent("com.lordenia.gims.sans.net.Audio525522.PlaylistManager.action.SAVE", null, host.app,
                Audio525522_PlaylistManager.class).putExtra("com.lordenia.gims.sans.net.PlaylistManager.extra.FILENAME", "saved.json"));
        host.run();
        Audio525522_PlaylistManager.setCurrentPlaylist(null);
        // The play intent carries the playlist id and this load intent; once "saved" is loaded,
        // index 1 resolves to "Two".
        PendingIntent load = PendingIntent.getService(host.app, 1,
                Audio525522_PlaylistManager.createLoadIntent(host.app, "saved.json"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.lordenia.gims.sans.net.extra.TRACK_INDEX", 1)
                .putExtra("com.lordenia.gims.sans.net.extra.PLAYLIST_ID", "saved")
                .putExtra("com.lordenia.gims.sans.net.extra.PLAYLIST_LOAD_INTENT", load));
        host.run();
        assertEquals("saved", service.getPlaylist().playlistId);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Two", service.getCurrentTitle());
    }
}
