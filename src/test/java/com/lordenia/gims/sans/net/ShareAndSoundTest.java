/*
 * Robolectric tests for sharing a track and for setting it as alarm, notification or ringtone
 * sound from Audio525522's list context menu. setUp mounts external storage, builds the activity,
 * and registers a local receiver that appends each RINGTONE_SET or ERROR broadcast from
 * SetRingtoneService to heard. Tests pick a menu entry through select, then check started intents,
 * toasts, dialogs, those broadcasts and the system default sound URIs. Permissions are granted
 * through the shadow application and the write-settings app-op.
 */
package com.lordenia.gims.sans.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class ShareAndSoundTest {
    /**
     * Prefix for the service's action and extra names; a suffix is appended, so SERVICE + "URI"
     * names the extra holding the sound's URI.
     */
    private static final String SERVICE = "com.lordenia.gims.sans.net.SetRingtoneService.";

    private Host host;
    private Audio525522 activity;
    /**
     * Broadcasts in arrival order; JUnit makes a new test instance for each test, so index 0 is
     * the first broadcast of the current test.
     */
    private final List<Intent> heard = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        activity = Robolectric.buildActivity(Audio525522.class).setup().get();
        host.run();
        // One filter covers both outcome actions; the default category is added because a filter
        // matches only when it lists every category the incoming intent carries.
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    /**
     * Looks up the entry by its title text in the menu for the list row at position; returns null
     * when that row's menu has no such entry, which the ringtone check relies on.
     */
    private MenuItem contextItem(int position, int title) {
        return Host.contextMenuItem((RecyclerView) activity.findViewById(R.id.recycler), position, activity.getString(title));
    }

    private void select(int position, int title) {
        activity.onContextItemSelected(contextItem(position, title));
        host.run();
    }

    private void grant() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this process's uid and package; MODE_ERRORED denies it
     * and MODE_ALLOWED grants it.
     */
    private void setWriteSettings(int mode) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void shareSendsTheListeningText() {
        // Item index 2 is the row at list position 2 selected below, so these in-place edits feed
        // the shared text.
        AudioItem night = Audio525522_PlaylistManager.getCurrentPlaylist().getItem(2);
        night.artist = "The Nightingales";
        night.album = "Tones";
        night.year = "1999";
        select(2, R.string.audio_context_menu_share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // Traced format: the title Night, then artist, album and year in parentheses, then the
        // track's file URL.
        assertEquals("Listening to Night (The Nightingales, Tones, 1999) http://127.0.0.1:8000/files/night.ogg",
                sent.getStringExtra(Intent.EXTRA_TEXT));

        // The toolbar share item carries only the generic text, with no track details or link.
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.share));
        assertEquals("Listening to Audio", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aLocalTrackBecomesTheDefaultAlarmSound() throws Exception {
        // Granted up front so no permission prompt stands between the menu choice and the service.
        grant();
        select(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(SERVICE + "RINGTONE_SET", heard.get(0).getAction());
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM);
        assertEquals(heard.get(0).getStringExtra(SERVICE + "URI"), alarm.toString());
        try (Cursor row = host.app.getContentResolver().query(alarm, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.MediaColumns.TITLE}, null, null, null)) {
            row.moveToFirst();
            // The DATA column holds the path of the copied file, which must sit in a folder named
            // after DIRECTORY_ALARMS.
            File copy = new File(row.getString(0));
            assertEquals(1, row.getInt(1));
            assertEquals("Morning", row.getString(2));
            assertEquals(Environment.DIRECTORY_ALARMS, copy.getParentFile().getName());
            try (InputStream asset = host.app.getAssets().open("audio/morning.ogg")) {
                // Buffer sized to the copy; the single asset read must fill it completely before
                // the bytes are compared.
                byte[] expected = new byte[(int) copy.length()];
                assertEquals(expected.length, asset.read(expected));
                assertArrayEquals(expected, Files.readAllBytes(copy.toPath()));
            }
        }
    }

    @Test
    public void theScreenRefusesWhatCantBeASound() {
        grant();
        select(3, R.string.audio_context_menu_notification_sound);
        // Row 3 is the live stream, refused with a toast.
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        // With storage removed even a local track is refused, and no service is started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertNotNull(contextItem(0, R.string.audio_context_menu_ringtone));
        // With no phone radio the ringtone entry disappears; contextItem is called afresh, so the
        // menu reflects the new phone type.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(contextItem(0, R.string.audio_context_menu_ringtone));
    }

    @Test
    public void missingPermissionsAreAskedForFirst() {
        // Denying the app-op makes the notification request open an explanation dialog first.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        select(1, R.string.audio_context_menu_notification_sound);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Result code 0 is RESULT_CANCELED; the flow still moves on to asking for storage, now
        // that the app-op was set to allowed.
        shadowOf(activity).receiveResult(settings.intent, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(host.app).peekNextStartedService());

        grant();
        // Grant result 0 is PERMISSION_GRANTED, delivered by hand for the storage request.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        host.run();
        assertEquals(SERVICE + "RINGTONE_SET", heard.get(0).getAction());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aFailedCopyBroadcastsAnError() {
        // Started directly rather than through the menu, with a LOCAL item whose copy the test
        // expects to fail, leaving the default alarm unset.
        AudioItem missing = new AudioItem("audio/missing.ogg", "Missing", null, AudioItem.TrackType.LOCAL);
        host.app.startService(new Intent(host.app, SetRingtoneService.class).putExtra(SERVICE + "AUDIO_ITEM", missing)
                .putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        host.run();
        assertEquals(SERVICE + "ERROR", heard.get(0).getAction());
        assertNotNull(heard.get(0).getStringExtra(SERVICE + "ERROR_MESSAGE"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
