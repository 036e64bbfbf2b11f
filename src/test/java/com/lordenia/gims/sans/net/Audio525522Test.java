/*
 * Robolectric tests of the player screen that check its controls against the AudioService state.
 * start() gives every MediaPlayer data source a length of 83000 ms, launches the screen and looks
 * up the running service. Each click is followed by host.run() before anything is checked.
 * Playback, seeking, track moves, the blinking paused time and the repeat and shuffle modes are
 * covered, and the modes must still be set on a newly launched screen.
 */
package com.lordenia.gims.sans.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.SeekBar;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio525522Test {

    @Test
    public void launchShowsTheTracksAndTheControls() {
        Host host = new Host();
        Audio525522 activity = Robolectric.buildActivity(Audio525522.class).setup().get();
        host.run();
        String[] titles = activity.getResources().getStringArray(R.array.Audio525522_track_titles);
        // Rows appear in the same order as the track titles resource array.
        assertEquals(Arrays.asList(titles), Host.rowTitles((RecyclerView) activity.findViewById(R.id.recycler)));
        for (int id : new int[]{R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // No track is shown as current until one is chosen.
        assertEquals(activity.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertTrue(activity.findViewById(R.id.music_controls) instanceof android.widget.LinearLayout);
    }

    /**
     * Set by start() and shared by the test that calls it.
     */
    private Host host;
    private Audio525522 activity;
    private AudioService service;

    private void start() {
        // The provider applies to every data source, so every track lasts 83000 ms, which the
        // screen shows as "1:23"; the second argument is a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(83000, 0));
        host = new Host();
        activity = Robolectric.buildActivity(Audio525522.class).setup().get();
        host.run();
        service = host.service(AudioService.class);
        // Only the call's effect on the list is wanted here; the returned titles are dropped.
        Host.rowTitles((RecyclerView) activity.findViewById(R.id.recycler));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() {
        start();
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Evening", text(R.id.track_title));
        assertEquals("1:23", text(R.id.time_total));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused, the current time blinks: hidden after 500 ms and shown again after another
        // 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // Once playback resumes the time stays visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true; 30000 ms becomes a 30 s position and
        // the text "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        assertEquals(30, service.getPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));

        // Next moves from index 1 to 2 ("Night"), and prev moves back to "Evening".
        click(R.id.next);
        assertEquals("Night", text(R.id.track_title));
        assertEquals(2, service.getPlaylist().currentIndex());
        click(R.id.prev);
        assertEquals("Evening", service.getCurrentTitle());

        // Stop from the toolbar menu brings back the play button.
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.stop));
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void previousAndNextMoveThisPlaylistWhenTheServicePlaysAnother() {
        start();
        Playlist other = new Playlist.PlaylistExpander("other", null).build();
        service.setPlaylist(other);
        click(R.id.next);
        click(R.id.next);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertTrue(other == service.getPlaylist());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The rows are read again so that the children reflect the latest bind.
        Host.rowTitles(list);
        assertEquals(android.graphics.Typeface.BOLD,
                ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getTypeface().getStyle());
        click(R.id.prev);
        click(R.id.prev);
        // The adapter's setTypeface(null, NORMAL) can leave the typeface null, so both null and
        // not bold count as unbolded.
        assertTrue(((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getTypeface() == null
                || !((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getTypeface().isBold());
    }

    @Test
    public void theIndicatorsChangeTheModesForTheScreenAndTheService() {
        start();
        // The repeat indicator steps from ONE_TRACK to ALL_TRACKS, with a toast on the first step.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Turning shuffle on fills shuffledItems with all 4 tracks.
        assertEquals(4, service.getPlaylist().shuffledItems.size());

        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

        // A new screen instance must read the modes back: repeat off, as set from the menu, and
        // shuffle on.
        Audio525522 again = Robolectric.buildActivity(Audio525522.class).setup().get();
        host.run();
        Menu againMenu = ((Toolbar) again.findViewById(R.id.toolbar)).getMenu();
        again.onPrepareOptionsMenu(againMenu);
        assertTrue(againMenu.findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(againMenu.findItem(R.id.shuffle_mode_on).isChecked());
    }
}
