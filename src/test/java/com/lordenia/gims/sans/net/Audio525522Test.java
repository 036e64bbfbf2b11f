package com.lordenia.gims.sans.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio525522Test {

    @Test
    public void launchShowsTheTracksAndTheControls() {
        Host host = new Host();
        Audio525522 activity = Robolectric.buildActivity(Audio525522.class).setup().get();
        host.run();
        String[] titles = activity.getResources().getStringArray(R.array.Audio525522_track_titles);
        assertEquals(Arrays.asList(titles), Host.rowTitles((RecyclerView) activity.findViewById(R.id.recycler)));
        for (int id : new int[]{R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(activity.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertTrue(activity.findViewById(R.id.music_controls) instanceof android.widget.LinearLayout);
    }
}
