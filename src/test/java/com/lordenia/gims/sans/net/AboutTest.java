/*
 * Robolectric tests that reach the About screen the way a user does: they launch the player,
 * choose the About item in its toolbar menu and build the About activity from the intent that the
 * player started. The tests check the screen's texts, its up arrow and the analytics notice.
 */
package com.lordenia.gims.sans.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * A Host is created before the player is built, and host.run() is called once setup has
     * finished, before the menu is read.
     */
    private AndromoAboutActivity openAbout() {
        Host host = new Host();
        Audio525522 player = Robolectric.buildActivity(Audio525522.class).setup().get();
        host.run();
        MenuItem about = ((Toolbar) player.findViewById(R.id.toolbar)).getMenu().findItem(R.id.about);
        assertEquals("About Gims Sans Net", about.getTitle().toString());
        assertTrue(player.onOptionsItemSelected(about));
        // The About activity is built from the intent the player actually started, so it gets
        // whatever extras the player put on it.
        Intent intent = shadowOf(player).getNextStartedActivity();
        return Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();
    }

    /**
     * Throws ClassCastException if the id is not a TextView.
     */
    private static String text(AndromoAboutActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theMenuOpensAboutWhoseUpArrowClosesIt() {
        AndromoAboutActivity about = openAbout();
        assertEquals("About Gims Sans Net", about.getSupportActionBar().getTitle().toString());
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by exampledev", text(about, R.id.app_developer));
        assertEquals("Build 5.1.2/476", text(about, R.id.build_version));
        assertEquals("Copyright © 2019", text(about, R.id.copyright));
        // Checks the DISPLAY_HOME_AS_UP bit by masking, since other display options may be set as
        // well.
        assertTrue((about.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertFalse(about.isFinishing());
        // android.R.id.home is the id that the up arrow sends; selecting it must finish the
        // activity.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    @Test
    public void theAnalyticsNoticeFollowsTheSetting() {
        // The notice is shown by default, and hidden on an About screen opened after analytics has
        // been switched off.
        assertEquals(View.VISIBLE, openAbout().findViewById(R.id.analytics_notice).getVisibility());
        AndromoApplication.applyAnalyticsSetting(false);
        assertEquals(View.GONE, openAbout().findViewById(R.id.analytics_notice).getVisibility());
        // Setup run after the setting was turned off must leave analytics disabled.
        AppSetup.initialize();
        assertFalse(Analytics.isEnabled());
    }
}
