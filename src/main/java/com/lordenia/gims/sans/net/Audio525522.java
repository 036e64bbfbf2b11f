/*
 * Shows one audio playlist with play, pause, seek, shuffle and repeat controls, and hands the
 * actual playback to a bound AudioService and downloads to a bound AudioCacheService. onStart
 * binds both services and registers four local broadcast receivers, and onStop releases them
 * again, so service references and receivers are only live between those two calls. The playlist
 * is either built straight from string-array resources in onCreate or, when expandable, loaded or
 * expanded by Audio525522_PlaylistManager, whose PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts
 * swap in the manager's current playlist and sync it into the service. Context-menu actions set a
 * track as a system sound after a write-settings then storage permission chain, share it, show its
 * info through dialog 3 (a spinner) and dialog 2 (the result), or control its cache entry. Shuffle
 * and repeat modes are kept in shared preferences and mirrored into both the activity's and the
 * service's playlist.
 */
package com.lordenia.gims.sans.net;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio525522 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so one instance serves every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Position of this class's fully qualified name in the activity_000_classes array, found once
     * in onCreate; it stays -1 when no entry matches. The share actions pass it to
     * ActivityNames.getTitle for their fallback text.
     */
    int activityIndex = -1;
    /**
     * True while dialog 2 is open. Its OK button and cancel clear it, and it is saved across
     * recreation, where it makes onCreate request a playlist no older than zero milliseconds.
     */
    boolean showingTrackInfo;
    /**
     * Reflects whether the cache service binding is held; onStart stores the bindService result
     * here so a failed bind is tried again on the next start, and onStop and onServiceDisconnected
     * clear it.
     */
    private boolean cacheBound;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from resources. It
     * decides whether onStop saves the playlist and whether onRestart refreshes the app setup.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and refreshMenuItem stays null, so
     * showRefreshMenu and hideRefreshMenu do nothing visible.
     */
    private boolean needRefreshAction;
    /**
     * When true and no autoPlayTrack is pending, the next service connection or
     * refreshPlaylistView plays track 0 and then clears it. onCreate resets it to false on every
     * creation.
     */
    private boolean needsRefresh;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu shows the spinner when it sees this, and showRefreshMenu clears it once
     * the spinner is in place.
     */
    private boolean progressWhenReady;
    /**
     * The url that isNewHtml compares against; a live stream whose url equals it skips the
     * metadata lookup and shows its info with empty metadata. Volatile so a write from another
     * thread is seen by the main thread, and it is saved across recreation.
     */
    volatile String lastBadHtml;
    private int toolbarColor;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and playlist position waiting on a
     * permission. The dialog, settings-screen and permission callbacks run after the requesting
     * method has returned, so they read these fields; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingResultCode = -1;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Read from the podcast preferences at every onStart; the intents sent from this class pass
     * player type 0 on their own.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private Playlist playlist;
    /**
     * Created once by showToast and then reused, so a new message replaces the text of the one on
     * screen instead of queueing another toast.
     */
    private Toast toast = null;

    /**
     * Tint for the play, pause, previous and next buttons and the time and title text.
     * applyThemeColors replaces this starting value from the toolbar theme or the toolbar swatch.
     */
    private int iconColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when they are off; applyThemeColors derives it as
     * a dimmed form of iconColor when a toolbar theme is present, and otherwise makes it equal to
     * iconColor.
     */
    private int accentColor = -536870913;
    /**
     * serviceBound is set only by onServiceConnected; serviceStarting is set when a bind is
     * requested and is cleared only in onStop. onStart binds only when both are false, so a bind
     * that is still waiting for its connection is not requested twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Switches for the context-menu entries; onContextItemSelected checks them again before acting
     * on a selection.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share item is shown as an always-visible action with a share icon; when false
     * it is removed from the options menu.
     */
    private boolean shareMenuShown = true;
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, so the runnables posted to it run on the
     * main thread after the current callback has finished.
     */
    private final Handler handler = new Handler();
    private int initialRotation = -1;
    /**
     * Track position taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
     * played once, either when the service connects or when refreshPlaylistView runs with a
     * service, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The refresh action item, kept so its action view can be swapped for a progress spinner; null
     * until the menu is created or when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Vertical scroll offset of the track-info dialog. It is saved only while that dialog is
     * showing and restored by a post after the dialog's views are filled.
     */
    int trackInfoScrollY;
    /**
     * Fields shown by dialog 2; showTrackInfo fills them, onPrepareDialog copies them into the
     * views, and all of them survive recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and put back after recreation. Several checks compare it with the no_track
     * placeholder.
     */
    private String statusText;

    /**
     * The item whose info is being looked up behind dialog 3. It is parcelled into the saved
     * state, so after recreation onPrepareDialog for dialog 3 starts the lookup again for the same
     * item.
     */
    AudioItem pendingTrackInfoItem;
    private View trackInfoView;
    /**
     * The running lookup task; cancelling dialog 3 and onDestroy cancel it, and showTrackInfo and
     * resetTrackInfo clear it.
     */
    PlaylistTask trackInfoTask;
    /**
     * Set when the activity is retained across a configuration change and cleared again in every
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Started on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared whenever the cache service disconnects.
     */
    private CacheService pendingNotice;

    /*
     ** AudioService binding and connection
     */

    private ServiceConnection playlistServiceConnection = new ServiceConnection()
    {
        // The binder carries a reference to the service instance. After refreshing the controls,
        // an empty service playlist is given ours with autoplay off, while an equivalent one makes
        // the activity adopt the service's own instance so both share one object and one current
        // index. A pending autoPlayTrack, or else needsRefresh, then starts playback.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBarAndControls();
            // A service paused on this playlist gets the blinking time display, the same cue the
            // Paused broadcast gives.
            if (audioService != null && isPlayingCurrentPlaylist()
                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            if (playlist != null && audioService != null)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // With nothing to play the service takes our playlist from index 0, and
                // setAutoPlay(false) keeps it from starting on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // From here on, index changes the service makes on the shared object show up
                    // in this activity's list, since the adapter is pointed at the same instance.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track wins over needsRefresh; both are cleared after use, so the
                // request plays only once per connection.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsRefresh = false;
                }
                else if (needsRefresh)
                {
                    playTrack(0);
                    needsRefresh = false;
                }
            }
            // The indicators are redrawn from the stored modes, which may differ from what the
            // list drew before the service existed.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(final ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Points the cache service at the shared "audio_cache.dat" file. A map loaded under
        // another non-empty name is saved to that name and loses its status listener before the
        // switch; an unnamed map is switched with true and a missing map with false. An activity
        // cache file that exists and is not current is then merged and deleted by
        // AudioCacheLoader, and a CacheSyncTask reconciles the entries.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            final AudioCacheService cacheService = audioCacheService;
            final String cacheFileName = "audio_cache.dat";
            if (cacheFileName.length() > 0)
            {
                if (cacheService.cacheMap != null)
                {
                    if (!cacheFileName.equals(cacheService.currentFilename))
                    {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0)
                        {
                            cacheService.switchCache(cacheFileName, true);
                        }
                        else
                        {
                            // The order matters: the old file is written out under its own name
                            // before the map is switched to the new one.
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.cacheMap.statusListener = null;
                            cacheService.switchCache(cacheFileName, false);
                        }
                    }
                }
                else
                {
                    cacheService.switchCache(cacheFileName, false);
                }
            }
            final String activityCacheFileName = "Audio525522_cache.dat";
            // The merge runs as a separate service start with the filename and merge-and-delete
            // flag as extras, so it does not block this connection callback.
            if (activityCacheFileName.length() > 0 && !AudioCacheService.isFileNotFound(cacheService, activityCacheFileName)
                && !activityCacheFileName.equals(cacheService.currentFilename))
            {
                final Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.lordenia.gims.sans.net.extra.FILENAME", activityCacheFileName);
                intent.putExtra("com.lordenia.gims.sans.net.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // A new task on every connection; it reads this activity's fields from a background
            // thread, so the fields it uses must stay valid while it runs.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio525522.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName)
        {
            cacheBound = false;
            pendingNotice = null;
        }
    };

    /**
     * The runnable flips the current-time view between visible and invisible on each run to show a
     * paused track. startBlinking posts it through the controller's handler after the controller's
     * delay, and stopBlinking removes it and leaves the view visible.
     */
    private BlinkController blinkController = new BlinkController(
    new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // The value is read before it is flipped, so the first run shows the view and the
                // next run hides it.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and the elapsed time once a second. It reposts itself only while the
     * service reports playing, so the loop ends on pause or stop, and it does nothing once onStop
     * has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
      @Override
      public final void run()
      {
        if (audioService == null)
        {
          return;
        }
        if (seekBar != null)
        {
          // A position of -1 means the service has none; the label then shows 0:00 instead of a
          // formatted -1.
          final int seekPosition = audioService.getPosition();
          if (seekPosition != -1)
          {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
          else
          {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText("0:00");
          }
          // Reposting on the seek bar ties the callback to that view; updateSeekBarAndControls
          // starts the loop again when playback resumes.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    };

    /*
     ** Utilities
     */

    private String getListeningText(final AudioItem item)
    {
        // Builds "title (artist, album, year)" leaving out the empty parts, then appends the url
        // when the item is shareable; with no title the url is used alone. For title "Song", no
        // artist, album "A" and year "1999" on a shareable item with url "u", the text is "Song
        // (A, 1999) u", which is then passed to the listening_to format.
        String listening = "";
        if (item != null)
        {
            final String title = item.title;
            if (title != null && title.length() > 0)
            {
                String trackString = title;
                String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean artistExists = (artist != null && artist.length() > 0);
                final boolean albumExists = (album != null && album.length() > 0);
                final boolean yearExists = (year != null && year.length() > 0);
                // The parentheses are added only when at least one of the three parts exists, and
                // each later part is preceded by ", " only when something comes before it.
                if (artistExists || albumExists || yearExists)
                {
                    trackString += " (";
                    if (artistExists)
                    {
                        trackString += artist;
                        if (albumExists)
                            trackString += ", " + album;
                        if (yearExists)
                            trackString += ", " + year;
                    }
                    else if (albumExists)
                    {
                        trackString += album;
                        if (yearExists)
                            trackString += ", " + year;
                    }
                    else if (yearExists)
                    {
                        trackString += year;
                    }
                    trackString += ")";
                }
                // The url is added only for shareable items, separated from the title part by one
                // space.
                if (item.isShareable())
                {
                    if (trackString.length() > 0)
                        trackString += " ";
                    trackString += item.url;
                }
                listening = trackString;
            }
            else if (item.url != null && item.url.length() > 0)
            {
                listening = item.url;
            }
        }
        // The result always goes through the listening_to format string, even when the item is
        // null and the inserted text is empty.
        listening = getString(R.string.listening_to, listening);
        return listening;
    }

    /**
     * Second stage of setting a sound: the settings-write permission has already been granted, and
     * this checks external storage write permission. Request codes 1, 2 and 3 map to the ringtone,
     * notification and alarm sound types for getSoundTypeName. The pending codes are stored first
     * because the dialog and permission callbacks read them rather than their arguments.
     */
    private void checkPermissionThenSetRingtone(final int requestCode, final int resultCode)
    {
        pendingRequestCode = requestCode;
        pendingResultCode = resultCode;
        // Below this point the storage permission is still missing: either a rationale dialog is
        // shown first, or the system request is made directly with the sound type as its request
        // code.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
          if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
          {
            showPermissionDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                          case DialogInterface.BUTTON_POSITIVE:
                            // The listener runs after this method has returned, so it reads
                            // pendingRequestCode, and the system reply then arrives in
                            // onRequestPermissionsResult under that same code.
                            ActivityCompat.requestPermissions(Audio525522.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;
                          // showPermissionDialog gives the Cancel button this same listener, so
                          // any button other than OK lands here and drops the pending request.
                          default:
                            pendingRequestCode = -1;
                            pendingResultCode = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingResultCode = -1;
                    }
                });
          }
          else
          {
            // Without a rationale the request goes straight to the system;
            // onRequestPermissionsResult finishes the job using pendingResultCode.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
          }
        }
        else
        {
          // Both permissions are already held, so the sound is set right away; any code other than
          // 1, 2 or 3 does nothing here.
          switch (requestCode)
          {
            case 1:
              setAsSound(resultCode, RingtoneManager.TYPE_RINGTONE);
              break;
            case 2:
              setAsSound(resultCode, RingtoneManager.TYPE_NOTIFICATION);
              break;
            case 3:
              setAsSound(resultCode, RingtoneManager.TYPE_ALARM);
              break;
          }
          // Cleared only after setAsSound has run, because setAsSound takes the position as its
          // argument rather than from these fields.
          pendingRequestCode = -1;
          pendingResultCode = -1;
        }
    }

    @Override
    public final void onPlaylistItemClick(final int itemId)
    {
        // Negative ids are ignored; any other id is treated as a playlist position and played.
        if (itemId < 0)
            return;
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        final AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio, which setAsSound checks again before
        // setting anything.
        if (ringtoneEnabled && hasPhoneService())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // The cache actions follow the item's cache entry: a queued or running download can be
        // cancelled, a downloaded file restarted or deleted, anything else downloaded.
        if (item != null && item.isCacheable() && audioCacheService != null)
        {
            // getCacheItem is expected to return an entry for any url, since its status is read
            // without a null check.
            final CacheItem.CacheStatus status = audioCacheService.getCacheItem(item.url).status;
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
            {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            else if (audioCacheService.isCachedFile(item.url))
            {
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
            else
            {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio525522_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Also used by onCreate's search for activityIndex, so both read the same list of class names.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        switch (requestCode)
        {
          case 50:
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingResultCode != -1)
                {
                    checkPermissionThenSetRingtone(pendingRequestCode, pendingResultCode);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingResultCode = -1;
            }
            break;
          default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // Empty apart from the super call, so Back behaves exactly as in the base activity.
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view)
    {
        // Buttons are told apart by view id; every playback command is sent to the service as a
        // start intent carrying the service's own action string, and the service class is taken
        // from the bound instance.
        if (view == null)
            return;
        final int viewId = view.getId();
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands the whole playlist to the service and starts at the list's current
                // index, which is 0 without a playlist, with player type 0.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                int currentIndex = 0;
                if (playlist != null)
                {
                    currentIndex = playlist.currentIndex();
                }
                serviceIntent.putExtra("com.lordenia.gims.sans.net.extra.TRACK_INDEX", currentIndex);
                serviceIntent.putExtra("com.lordenia.gims.sans.net.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            // Pause and stop only send the action; with no bound service the tap is ignored.
            if (audioService != null)
            {
                final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // When the service is playing this playlist, the service moves to the previous track.
            // Otherwise only the local current index moves and the rows are redrawn, without
            // starting playback.
            if (isPlayingCurrentPlaylist())
            {
                final Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
                    audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            // Mirrors previous: the service moves when it plays this list, otherwise the index
            // advances manually and the rows are redrawn.
            if (isPlayingCurrentPlaylist())
            {
                final Intent serviceIntent = new Intent(audioService.getNextAction(), null, this,
                    audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.TrackAdvance.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE; setShuffleMode stores the choice and shows a
            // toast naming the new state.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Each tap steps the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
              case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
              case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
              case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // The item id is the playlist position set in onCreateItemContextMenu; -1, meaning no
        // position, goes to the superclass untouched.
        final int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
          // For the three sound groups, if WRITE_SETTINGS is already granted the flow moves to the
          // storage check, otherwise it asks for that first; the group number is the request code
          // that reaches setAsSound through the pending fields.
          case 1:
            if (ringtoneEnabled)
            {
              if (canWriteSettings())
              {
                checkPermissionThenSetRingtone(1, itemId);
              }
              else
              {
                requestWriteSettingsPermission(1, itemId);
              }
            }
            break;
          case 2:
            if (notificationEnabled)
            {
              if (canWriteSettings())
              {
                checkPermissionThenSetRingtone(2, itemId);
              }
              else
              {
                requestWriteSettingsPermission(2, itemId);
              }
            }
            break;
          case 3:
            if (alarmEnabled)
            {
              if (canWriteSettings())
              {
                checkPermissionThenSetRingtone(3, itemId);
              }
              else
              {
                requestWriteSettingsPermission(3, itemId);
              }
            }
            break;
          // Sharing sends a plain-text ACTION_SEND intent built from the item's listening text; a
          // missing item or playlist shows an error toast instead.
          case 4:
            if (shareEnabled)
            {
              Intent intent = null;
              if (playlist != null)
              {
                final AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                  String listeningText = getListeningText(audioItem);
                  if (listeningText.length() == 0)
                    listeningText = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
                  intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                }
                else
                {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              }
              else
              {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (intent != null)
              {
                startActivity(intent);
              }
            }
            break;
          // Stores the item and shows dialog 3; onPrepareDialog for that dialog starts the lookup
          // that fills dialog 2.
          case 6:
            if (playlist != null)
            {
              final AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null)
              {
                audioItem.type.isLiveStream();
                pendingTrackInfoItem = audioItem;
                showDialog(3);
              }
            }
            break;
          default:
            // Groups not handled above fall into this inner switch, and this one intent variable
            // is shared by its branches.
            Intent intent;
          switch (item.getGroupId())
          {
            // Download and play: builds a PendingIntent that starts AudioService with PLAY for
            // this position, the playlist id, the manager's action prefix, the title and a second
            // PendingIntent that loads the saved playlist file. The outer PendingIntent is handed
            // to the cache download as its autoplay intent. Live streams and uncacheable items are
            // skipped.
            case 11:
              if (playlist != null)
              {
                final AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                {
                  // Each PendingIntent gets its own request code from PendingIntentIds, so it is
                  // not matched to an earlier PendingIntent for the same service.
                  final int autoPlayRequestCode = PendingIntentIds.next();
                  final Playlist currentPlaylist = playlist;
                  final String autoPlayTitle = audioItem.title;
                  final PendingIntent autoPlayIntent;

                  final Intent serviceIntent =
                      new Intent("com.lordenia.gims.sans.net.audio.action.PLAY", null, this, AudioService.class);
                  serviceIntent.putExtra("com.lordenia.gims.sans.net.extra.TRACK_INDEX", itemId);
                  serviceIntent.putExtra("com.lordenia.gims.sans.net.extra.PLAYER_TYPE", 0);
                  if (currentPlaylist != null)
                  {
                    serviceIntent.putExtra("com.lordenia.gims.sans.net.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                  }
                  serviceIntent.putExtra("com.lordenia.gims.sans.net.extra.PLAYLIST_MANAGER_PREFIX",
                      Audio525522_PlaylistManager.getActionPrefix());
                  if (autoPlayTitle != null && !autoPlayTitle.isEmpty())
                  {
                    serviceIntent.putExtra("com.lordenia.gims.sans.net.extra.TITLE", autoPlayTitle);
                  }
                  final Intent autoPlayLoadIntent = Audio525522_PlaylistManager
                      .createLoadIntent(this, "Audio525522_playlist.json");
                  final int autoPlayLoadRequestCode = PendingIntentIds.next();
                  final PendingIntent autoPlayLoadPendingIntent =
                      PendingIntent.getService(this, autoPlayLoadRequestCode, autoPlayLoadIntent, 0);
                  serviceIntent.putExtra("com.lordenia.gims.sans.net.extra.PLAYLIST_LOAD_INTENT",
                      autoPlayLoadPendingIntent);
                  autoPlayIntent =
                      PendingIntent.getService(this, autoPlayRequestCode, serviceIntent, 0);
                  if (autoPlayIntent != null)
                  {
                    // A bound cache service is called directly; otherwise the same download is
                    // requested through a DOWNLOAD start intent carrying the url, the autoplay
                    // flag and the autoplay intent.
                    if (audioCacheService != null)
                      audioCacheService.download(audioItem.url, false, true, autoPlayIntent);
                    else
                    {
                      intent = new Intent("com.lordenia.gims.sans.net.AudioCache.action.DOWNLOAD", null,
                          getApplicationContext(), AudioCacheService.class);
                      intent.putExtra("com.lordenia.gims.sans.net.extra.FROM_URI", audioItem.url);
                      intent.putExtra("com.lordenia.gims.sans.net.extra.AUTOPLAY", true);
                      intent.putExtra("com.lordenia.gims.sans.net.extra.AUTOPLAY_INTENT", autoPlayIntent);
                      startService(intent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                  }
                  else
                  {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                        .show();
                  }
                }
              }
              break;
            // Download only: the same two routes as above, with autoplay false and no autoplay
            // intent.
            case 12:
              if (playlist != null)
              {
                final AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                {
                  if (audioCacheService != null)
                    audioCacheService.downloadFile(audioItem.url);
                  else
                  {
                    intent = new Intent("com.lordenia.gims.sans.net.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.lordenia.gims.sans.net.extra.FROM_URI", audioItem.url);
                    intent.putExtra("com.lordenia.gims.sans.net.extra.AUTOPLAY", false);
                    startService(intent);
                  }
                }
              }
              break;
            // The status is checked again here because the menu may have been built before the
            // download finished. A queued or running download is cancelled through FileDownloader
            // with the url, the current time and the active cache filename.
            case 13:
              if (playlist != null && audioCacheService != null)
              {
                final AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                  final AudioCacheService cacheService = audioCacheService;
                  final String url = audioItem.url;
                  if (cacheService.cacheMap != null && url != null && url.length() > 0)
                  {
                    final CacheItem.CacheStatus status = cacheService.cacheMap.getStatus(url);
                    // only queued or running downloads can be cancelled
                    if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
                    {
                      final Intent cancelIntent = new Intent("com.lordenia.gims.sans.net.FileDownloader.action.CANCEL",
                          null, cacheService.getApplicationContext(), FileDownloader.class);
                      cancelIntent.putExtra("com.lordenia.gims.sans.net.extra.FROM_URI", url);
                      cancelIntent.putExtra("com.lordenia.gims.sans.net.extra.TIMESTAMP", System.currentTimeMillis());
                      cancelIntent.putExtra("com.lordenia.gims.sans.net.extra.AUDIO_CACHE_FILENAME",
                          cacheService.currentFilename);
                      cacheService.startService(cancelIntent);
                    }
                  }
                }
              }
              break;
            // Delete goes to the bound cache service, or to a DELETE start intent when it is not
            // bound.
            case 19:
              if (playlist != null)
              {
                final AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                  if (audioCacheService != null)
                    audioCacheService.deleteCache(audioItem.url);
                  else
                  {
                    intent = new Intent("com.lordenia.gims.sans.net.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.lordenia.gims.sans.net.extra.FROM_URI", audioItem.url);
                    startService(intent);
                  }
                }
              }
              break;
            // Groups 14 and 15 simply play the track.
            case 14:
            case 15:
              playTrack(itemId);
              getEventName();
              getActivityTitleForAnalytics();
              break;
            // Pause and stop act only when the service holds this same playlist and the position
            // is playable; the start index and autoplay are reset before the action is sent.
            case 16:
              if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                  && playlist.isPlayable(itemId))
              {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
                startService(serviceIntent);
              }
              break;
            case 17:
              if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                  && playlist.isPlayable(itemId))
              {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(serviceIntent);
              }
              break;
            // Restart seeks the service to 0 when it plays this list and resets the cached
            // progress of the item's url to 0. The rows are redrawn only when something was
            // actually reset.
            case 18:
            {
              boolean serviceOk = false;
              if (audioService != null && playlist != null)
              {
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId))
                {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null)
                    audioCacheService.updateProgress(playlist.getItemUrl(itemId), 0);
                  serviceOk = true;
                }
                else if (audioCacheService != null)
                {
                  audioCacheService.updateProgress(playlist.getItemUrl(itemId), 0);
                  serviceOk = true;
                }
              }
              if (serviceOk)
              {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                  adapter.notifyDataSetChanged();
                }
              }
              break;
            }
            default:
              // Unknown groups are left to the superclass, which decides the return value.
              return super.onContextItemSelected(item);
          }
        }
        // Every handled group reports the selection as consumed, including those whose conditions
        // did nothing.
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // Order of setup: controls stub, button listeners, list, activityIndex, restored state,
        // the autoplay extra, then the playlist source. The listeners must be attached after the
        // stub is inflated, because the buttons live inside it.
        boolean showingInfo = false;
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio525522_activity_title);
        // The stub is inflated with NO_ID so the inflated controls keep the ids of their own
        // layout; it is hidden if inflation returns nothing.
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            final View musicControls = musicControlsStub.inflate();
            if (musicControls == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        final ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setOnClickListener(this);
        final ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the list that adapter changes do not change its own size, so it
        // skips re-measuring itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Matches the fully qualified class name against the package name plus each entry; with
        // package "com.x" and entry "Audio525522", the class "com.x.Audio525522" matches and its
        // index is kept.
        if (activityIndex == -1)
        {
            final String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            final String localClassName = this.getClass().getName();
            final String packageDot = getPackageName() + ".";
            activityIndex = -1;
            final int length = activityClasses.length;
            for (int i = 0; i < length; i++)
            {
                if (localClassName.equals(packageDot + activityClasses[i]))
                {
                    activityIndex = i;
                    break;
                }
            }
        }
        // A pending lookup counts as showing info too, so that the playlist is reloaded fresh in
        // that case as well.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                showingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title text is put back into the title view straight away.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        if (intent != null)
        {
          // The extra is only stored here; the track is played when the service connects or the
          // list is refreshed with a service.
          autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
          intent.getBooleanExtra("fromNotification", false);
        }
        needsRefresh = false;
        // If the manager is not already loading, an expandable playlist is requested from it with
        // a maximum age, and the result arrives later as a broadcast. Otherwise the playlist is
        // built synchronously from four parallel resource arrays and shown at once.
        if (!Audio525522_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A cached playlist is accepted for up to a day. It is forced fresh (0) when track
                // info was open.
                long maxAgeMSec = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || showingInfo)
                    maxAgeMSec = 0;
                // The load names the JSON file and the maximum age, so the manager can decide
                // whether the stored copy is new enough.
                final Intent loadIntent = new Intent("com.lordenia.gims.sans.net.Audio525522.PlaylistManager.action.LOAD",
                    null, this, Audio525522_PlaylistManager.class);
                loadIntent.putExtra("com.lordenia.gims.sans.net.PlaylistManager.extra.FILENAME",
                    "Audio525522_playlist.json");
                loadIntent.putExtra("com.lordenia.gims.sans.net.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMSec);
                startService(loadIntent);
            }
            else
            {
                // The id, source, modes and class name identify this playlist; isSameAs
                // comparisons with the service's playlist depend on the same values being used
                // here and in expandPlaylist.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio525522/playlist_965991_850686_525522";
                expander.source = Playlist.PlaylistExpander.ExpanderState.RESOURCES;
                final Resources res = this.getResources();
                expander.addTracks(res.getStringArray(R.array.Audio525522_track_files),
                                   res.getStringArray(R.array.Audio525522_track_titles),
                                   res.getStringArray(R.array.Audio525522_track_descriptions),
                                   res.getStringArray(R.array.Audio525522_track_types));
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // A load is already running, so its PLAYLIST_LOADED broadcast will supply the
            // playlist. On a fresh start the expandable flags are worked out again, and a running
            // expansion shows the spinner.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio525522_PlaylistManager.isExpanding(this))
            {
              showRefreshMenu();
            }
        }
        // The hardware volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AppSetup.setup();
        // The display's rotation at creation time is stored in initialRotation.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            initialRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the icon color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        switch (id)
        {
          case 2:
          {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            return builder
              .setView(trackInfoView)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                 {
                   @Override
                   public final void onClick(final DialogInterface dialog, final int which)
                   {
                     // Clearing the flag keeps the dialog from being restored after recreation
                     // once the user has dismissed it.
                     showingTrackInfo = false;
                   }
                 })
              .setOnCancelListener(new DialogInterface.OnCancelListener()
                 {
                   @Override
                   public final void onCancel(final DialogInterface dialog)
                   {
                     showingTrackInfo = false;
                   }
                 }).create();
          }
          case 3:
          {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public final void onCancel(final DialogInterface dialog)
              {
                // Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
                // builds a new one and runs onPrepareDialog again.
                if (trackInfoTask != null)
                {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  pendingTrackInfoItem = null;
                  removeDialog(3);
                }
              }
            });
            return progressDialog;
          }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its icon only when shareMenuShown is set;
        // otherwise it is removed from the menu.
        if (shareMenuShown)
        {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // A spinner requested before the menu existed is put on the refresh item now that the item
        // can be found.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
              showRefreshMenu();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class finishes the menu using the same inflater; the false flag is passed on to
        // it unchanged.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AppSetup.setup();
    }

    @Override
    protected void onDestroy()
    {
        // The lookup is cancelled so its callback cannot reach a destroyed activity; the service
        // binding itself is released earlier, in onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // eventTriggered marks a selection as handled here. The shuffle items do not set it, so
        // after changing the mode they are also passed to the superclass.
        boolean eventTriggered = false;
        switch (item.getItemId())
        {
          case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            eventTriggered = true;
            break;
          case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
          case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
          // Share prefers the service's current title, ignoring the no_track placeholder, plus the
          // url when shareable; without a current track it uses the playlist's current item, and
          // with no text at all the activity title.
          case R.id.share:
            String listeningText = "";
            if (audioService != null && audioService.hasCurrentTrack())
            {
                final String trackName = audioService.getCurrentTitle();
                if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                    listeningText = getString(R.string.listening_to, trackName);
                final AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isShareable())
                {
                    if (listeningText.length() > 0)
                        listeningText += " ";
                    listeningText += audioItem.url;
                }
            }
            else if (playlist != null && playlist.currentIndex() != -1)
            {
                listeningText = getListeningText(playlist.getCurrentItem());
            }
            if (listeningText.length() == 0)
                listeningText = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningText );
            startActivity(intent);
            eventTriggered = true;
            break;
          case R.id.repeat_mode_off:
            if (playlist != null)
            {
              setRepeatMode(Playlist.RepeatMode.OFF, null);
              eventTriggered = true;
            }
            break;
          case R.id.repeat_mode_single:
            if (playlist != null)
            {
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
              eventTriggered = true;
            }
            break;
          case R.id.repeat_mode_all:
            if (playlist != null)
            {
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
              eventTriggered = true;
            }
            break;
          // Stop counts as handled even when no service is bound.
          case R.id.stop:
            eventTriggered = true;
            if (audioService != null)
              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            break;
          // Refresh stores the scroll position and player state first, then asks the manager to
          // rebuild the playlist, with the spinner shown until it reports back.
          case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            eventTriggered = true;
            break;
        }
        if (eventTriggered)
            return true;
        if (super.onOptionsItemSelected(item))
            return true;
        return false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position and player state are written each time the activity is paused, so
        // refreshPlaylistView can scroll back to them.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // For dialog 2 each optional field shows its heading, divider and text together when it
        // has a value and hides all three otherwise; the title falls back to track_has_no_title.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                          trackInfoTitle : getString(R.string.track_has_no_title));
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out the new
                        // text; scrolling before that has no content height to scroll into.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the lookup that suits the item. A live stream with a new url gets a
            // MetadataLoadTask, and one equal to lastBadHtml goes straight to showTrackInfo with
            // empty metadata. A local asset gets an ImageLoadTask on its file descriptor, and
            // anything else a TrackInfoLoadTask on its url.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.url))
                    {
                        pendingTrackInfoItem = item;
                        final AudioPlaybackListener callback =
                            new AudioPlaybackListener(this, item);
                        MetadataLoadTask task = new MetadataLoadTask(callback);
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                    else
                    {
                        showTrackInfo(item, MediaItem.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;
                    final TrackInfoLoadedCallback callback =
                        new TrackInfoLoadedCallback(this, item);
                    if (item.isLocal())
                    {
                        ImageLoadTask task = new ImageLoadTask(callback);
                        trackInfoTask = task;
                        try
                        {
                            final String url = item.url;
                            // A spinner restored while the playlist is still loading has no
                            // playlist yet, and reads the bare url.
                            final String folder = playlist == null ? null : playlist.folder;
                            // The asset path joins folder and url: folder "music" with url "a.mp3"
                            // opens "music/a.mp3", while a null or empty folder opens the url as
                            // it is.
                            final String fullUrl = (folder == null || "".equals(folder) ?
                                url : folder + "/" + url);
                            task.execute(getAssets().openFd(fullUrl));
                        }
                        catch (final IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        TrackInfoLoadTask task = new TrackInfoLoadTask(callback);
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                }
            }
            else
            {
                // With no item to look up, the spinner is removed through a post rather than
                // inside this prepare call.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        // Checks the submenu entry that matches the stored shuffle mode, and below the one for the
        // stored repeat mode, each time the menu is about to show.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final int subItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                final MenuItem subItem = subMenu.findItem(subItemId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int subItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                  case OFF:
                    subItemId = R.id.repeat_mode_off;
                    break;
                  case ONE_TRACK:
                    subItemId = R.id.repeat_mode_single;
                    break;
                  case ALL_TRACKS:
                    subItemId = R.id.repeat_mode_all;
                    break;
                }
                final MenuItem subItem = subMenu.findItem(subItemId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 match checkPermissionThenSetRingtone and map to the ringtone,
     * notification and alarm sound types.
     * A denial does nothing, and the pending codes are cleared either way.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults)
    {
        switch (requestCode)
        {
          case 1:
            // An empty result array counts as a denial. The position comes from pendingResultCode
            // because the permission request carried only the sound type.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingResultCode, RingtoneManager.TYPE_RINGTONE);
            }
            break;
          case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingResultCode, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
          case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingResultCode, RingtoneManager.TYPE_ALARM);
            }
            break;
          default:
            // Request codes from other parts of the app go to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingResultCode = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // The app setup is refreshed on restart only for expandable playlists.
        if (playlistExpandable)
        {
            AppSetup.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the coming recreation as a retained configuration change; onPause clears the mark
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // The keys used here are the ones onCreate reads back. The dialog's scroll offset is saved
        // only while that dialog is up; otherwise the last stored offset goes into the bundle
        // unchanged.
        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is read from the preferences again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The AudioService is bound with a START action and player type 0; BIND_AUTO_CREATE
        // creates it when it is not running. The flags stop a second bind while one is held or
        // still pending.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            final Intent serviceIntent = new Intent("com.lordenia.gims.sans.net.audio.action.START", null, this,
                AudioService.class);
            serviceIntent.putExtra("com.lordenia.gims.sans.net.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playlistServiceConnection, BIND_AUTO_CREATE);
        }
        // The stored bind result lets a failed bind be retried on the next start.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so every start registers it exactly once.
        if (audioServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.lordenia.gims.sans.net.broadcast.STATE_CHANGED");
            filter.addAction("com.lordenia.gims.sans.net.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lordenia.gims.sans.net.broadcast.POSITION_CHANGED");
            filter.addAction("com.lordenia.gims.sans.net.broadcast.TRACK_CHANGED");
            filter.addAction("com.lordenia.gims.sans.net.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.lordenia.gims.sans.net.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lordenia.gims.sans.net.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            final IntentFilter filter = new IntentFilter(
                "com.lordenia.gims.sans.net.Audio525522.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lordenia.gims.sans.net.Audio525522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lordenia.gims.sans.net.Audio525522.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lordenia.gims.sans.net.Audio525522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lordenia.gims.sans.net.Audio525522.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        if (audioCacheServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.lordenia.gims.sans.net.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.lordenia.gims.sans.net.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // The controls are synced now, and again when the service connects.
        updateSeekBarAndControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving one.
        if (playlistExpandable)
        {
          if (!Audio525522_PlaylistManager.isSaving(this))
          {
            savePlaylist();
          }
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still waiting for its connection is released too.
        if (serviceBound || serviceStarting)
        {
            unbindService(playlistServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            // The cache service reference is dropped together with the binding, so later menu
            // actions fall back to start intents.
            audioCacheService = null;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // These views are looked up again lazily, by setTrackTitle and updateSeekBarAndControls.
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(final int bgColor, final int contentColor)
    {
        // -1 means no background color; the content color is still passed on, and there -1 means
        // the icon color comes from the toolbar theme.
        if (bgColor != -1)
        {
            toolbarColor = bgColor;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(contentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /*
     ** Utilities
     */

    private static String getEventName()
    {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean canWriteSettings()
    {
        // Before Android M there is no separate write-settings permission, so the answer is true.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private boolean cachedFileExists(final String fileName)
    {
        // False when the cache service is not bound or the name is empty. The file is looked up
        // relative to the cache map's directory, which must be loaded at that point.
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.cacheMap.getDirectory(), fileName).exists();
    }

    private void expandPlaylist()
    {
        // Publishes a playlist with only the id, modes and class name as the manager's current
        // one, then passes the four track arrays by resource id. The manager expands them and
        // saves the JSON afterwards, and PLAYLIST_EXPANDED or an ERROR broadcast later clears the
        // spinner shown here.
        final Intent intent = new Intent("com.lordenia.gims.sans.net.Audio525522.PlaylistManager.action.EXPAND", null,
                                         getApplicationContext(), Audio525522_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio525522/playlist_965991_850686_525522";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Audio525522_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lordenia.gims.sans.net.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio525522_track_files);
        intent.putExtra("com.lordenia.gims.sans.net.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio525522_track_titles);
        intent.putExtra("com.lordenia.gims.sans.net.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio525522_track_descriptions);
        intent.putExtra("com.lordenia.gims.sans.net.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio525522_track_types);
        intent.putExtra("com.lordenia.gims.sans.net.PlaylistManager.extra.FILENAME", "Audio525522_playlist.json");
        intent.putExtra("com.lordenia.gims.sans.net.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Reads the stored mode name, defaulting to OFF. Enum valueOf throws
        // IllegalArgumentException for a stored string that is not a constant name.
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Reads the stored mode name, defaulting to SEQUENTIAL; the same valueOf rule applies as
        // for the repeat mode.
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaybackState()
    {
        // Writes the list position, player state and current track to the activity's private
        // preferences, which are a different store from getPrefs. refreshPlaylistView reads
        // "listIndex" back from here.
        if (layoutManager != null)
        {
            // No item is fully visible with an empty list or one item taller than the screen, so
            // the top position is saved instead.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION)
                firstItem = 0;
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", firstItem);
                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.currentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private void savePlaylist()
    {
        // The manager reads the playlist from its static current slot, so the slot is set before
        // the SAVE intent is started.
        final Intent intent = new Intent("com.lordenia.gims.sans.net.Audio525522.PlaylistManager.action.SAVE", null,
                                         this, Audio525522_PlaylistManager.class);
        intent.putExtra("com.lordenia.gims.sans.net.PlaylistManager.extra.FILENAME", "Audio525522_playlist.json");
        Audio525522_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage)
    {
        // The mode goes to the service, the local playlist, the indicator and the preferences, in
        // that order, with a toast only when a message is given.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * The last checks before setting a sound. External storage must be mounted, the position must
     * be valid, live streams are refused, and ringtones need a phone radio. Each failure
     * shows a toast and returns.
     */
    private void setAsSound(final int resultCode, final int type)
    {
        final String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            Toast.makeText(this,
                            getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        // An invalid position leaves item null, which takes the error-toast branch below.
        if (playlist.isValidIndex(resultCode))
            item = playlist.getItem(resultCode);
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream())
        {
            Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // SetRingtoneService receives the item, the playlist folder it lives in and the
        // RingtoneManager type; its outcome comes back as a broadcast.
        final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.lordenia.gims.sans.net.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("com.lordenia.gims.sans.net.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.lordenia.gims.sans.net.SetRingtoneService.RINGTONE_TYPE", type);
        startService(serviceIntent);
    }

    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage)
    {
        // The local playlist is reshuffled first so its order can be copied. The service's list
        // takes that same order when it is empty or has as many items; for example, 10 shuffled
        // local items and 10 service items are copied, while 12 service items make the service
        // shuffle its own list.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
              playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffledListCopied = false;
                if (playlist != null && playlist.shuffledItems != null &&
                    (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
                     playlist.shuffledItems.size() == servicePlaylist.items.size()))
                {
                    servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                    shuffledListCopied = true;
                }
                if (!shuffledListCopied)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private void setTrackTitle(final String titleText)
    {
        // statusText is updated even when the view is missing, so the text can still be saved and
        // restored.
        statusText = titleText;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(titleText);
    }

    private void setCurrentTimeText(final String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(final String timeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    private void showRefreshMenu()
    {
        // With the menu item present the spinner replaces its action view at once; otherwise the
        // flag is left set for onCreateOptionsMenu to act on.
        progressWhenReady = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            progressWhenReady = false;
        }
    }

    private void hideRefreshMenu()
    {
        // Setting a null action view brings the plain refresh icon back.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        progressWhenReady = false;
    }

    /**
     * Only the ringtone, notification and alarm types are valid. Any other value throws, so callers
     * must map request codes 1 to 3 onto these.
     */
    private String getSoundTypeName(final int type)
    {
        // Maps a RingtoneManager type to the text used in the toast messages.
        switch (type)
        {
          case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
          case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
          case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
          default:
            throw(new IllegalArgumentException("Invalid type: " + type));
        }
    }

    private SharedPreferences getPrefs()
    {
        // The shared preference file that holds the shuffle and repeat modes.
        return getSharedPreferences("com.lordenia.gims.sans.net.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean hasPhoneService()
    {
        // A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE reports
        // none.
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean isNewHtml(final String url)
    {
        // True for any non-null url that differs from lastBadHtml.
        return (url != null && !url.equals(lastBadHtml));
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // isSameAs compares the two playlists' identity; false when either side is missing.
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    private void playTrack(final int trackIndex)
    {
        // The item is read through the adapter's playlist, not this.playlist, so with no adapter
        // or no item at that position nothing plays.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
        {
            audioItem = (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null);
        }
        if (audioItem == null)
        {
            return;
        }
        if (audioService != null)
        {
            // The whole playlist and the track index go to the service, and the play action is
            // sent as a start intent.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            serviceIntent.putExtra("com.lordenia.gims.sans.net.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Dropping the cached title view makes the next setTrackTitle find the view again.
            trackTitleView = null;
            // If the binding is not held, the play intent is also used to bind; otherwise the
            // controls are refreshed from the service straight away.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(serviceIntent, playlistServiceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBarAndControls();
            }
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, final int resultCode)
    {
        // The codes are stored before the dialog opens because the settings screen reports back
        // through onActivityResult with code 50, which carries neither of them.
        pendingRequestCode = requestCode;
        pendingResultCode = resultCode;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(final DialogInterface dialog, final int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The settings screen is opened for this app's package so the user
                            // lands on its own switch.
                            intent.setData(Uri.parse("package:com.lordenia.gims.sans.net"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingResultCode = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(final DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingResultCode = -1;
                }
            });
    }

    private void refreshPlaylistView()
    {
        // The adapter is created on the first call and later only given the new playlist; the list
        // then scrolls to the position saved by savePlaybackState.
        if (recyclerView == null)
        {
            return;
        }
        final PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null)
        {
            adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final int firstItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstItem);
        }
        if (playlist != null && audioService != null)
        {
            boolean isRefreshNeeded = false;
            // A pending track is played only when the service is preparing, or paused on a
            // different playlist, so a service paused on this same list keeps its place.
            // autoPlayTrack is cleared either way.
            if (autoPlayTrack >= 0)
            {
                isRefreshNeeded = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !isRefreshNeeded))
                {
                  playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (needsRefresh)
            {
                isRefreshNeeded = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !isRefreshNeeded))
                {
                  playTrack(0);
                }
            }
            else
            {
                // Nothing is pending, so needsRefresh is left as it is.
                return;
            }
            needsRefresh = false;
        }
    }

    private void resetSeekBar()
    {
        // Puts the bar and the elapsed label back to zero, used when the service reports Stopped.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        // Compares the service's playlist with the activity's field by field. When they differ and
        // the service's list isSameAs the new one, the new list's current index is moved to the
        // service's current item, matched first by equality and then by url ignoring case. The
        // player state is copied across and the new list is handed to the service.
        if (audioService == null || newPlaylist == null)
            return;
        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.getScratch();
            final Playlist currentPlaylist = playlist;
            // compare the service's playlist with the current one field by field
            boolean unchanged = true;
            if (currentPlaylist != servicePlaylist)
            {
                if (currentPlaylist != null)
                {
                    if (!ObjectUtils.equals(servicePlaylist.source, currentPlaylist.source)
                        || !ObjectUtils.equals(servicePlaylist.playlistId, currentPlaylist.playlistId)
                        || !ObjectUtils.equals(servicePlaylist.title, currentPlaylist.title)
                        || !ObjectUtils.equals(servicePlaylist.folder, currentPlaylist.folder)
                        || !ObjectUtils.equals(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode)
                        || !ObjectUtils.equals(servicePlaylist.expandMode, currentPlaylist.expandMode)
                        || !ObjectUtils.equals(servicePlaylist.repeatMode, currentPlaylist.repeatMode)
                        || !ObjectUtils.equals(servicePlaylist.className, currentPlaylist.className)
                        || !ObjectUtils.equals(servicePlaylist.items, currentPlaylist.items)
                        || !ObjectUtils.equals(servicePlaylist.shuffledItems, currentPlaylist.shuffledItems))
                    {
                        unchanged = false;
                    }
                }
                else
                {
                    unchanged = false;
                }
            }
            if (!unchanged)
            {
                // The service is on an unrelated playlist, so it is left alone and nothing is
                // handed over.
                if (!servicePlaylist.isSameAs(newPlaylist))
                {
                    return;
                }
                int index = servicePlaylist.currentIndex();
                // The search runs only when the service's index no longer points at its current
                // item. For example, if the service plays a url "A.MP3" that is not equal to any
                // item by value, but "a.mp3" sits at position 4 of the new list, position 4
                // becomes current.
                if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    // find the service's current item in the new playlist, first by item, then by url
                    final AudioItem currentItem = audioService.getCurrentItem();
                    index = -1;
                    if (currentItem != null)
                    {
                        if (newPlaylist.items != null)
                        {
                            final int size = newPlaylist.items.size();
                            for (int i = 0; i < size; i++)
                            {
                                if (currentItem.equals(newPlaylist.items.get(i)))
                                {
                                    index = i;
                                    break;
                                }
                            }
                        }
                        if (index == -1)
                        {
                            final String url = currentItem.url;
                            if (newPlaylist.items != null && url != null)
                            {
                                final int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++)
                                {
                                    if (url.equalsIgnoreCase(newPlaylist.items.get(i).url))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // A position that was not found stays -1, which fails isValidIndex, so the new
                // list keeps its own index.
                if (newPlaylist.isValidIndex(index))
                {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The player state is copied from the service so the list rows can show it.
            newPlaylist.playerState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Ends the lookup, for the task callbacks that fill the fields of dialog 2.
     */
    void resetTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Dialog 2 opens on the new fields from their top; showDialog fills its views.
     */
    void refreshTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    void showTrackInfo(final AudioItem item, final MediaItem mediaItem)
    {
        // The lookup state is cleared at once. The dialog work is posted: it removes the spinner
        // and fills the fields, using only the title when there is no metadata, or the title plus
        // the stream title after a blank line and the status, listener and bitrate lines when
        // there is. It then opens dialog 2 from the top.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    if (mediaItem == null || mediaItem == MediaItem.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        final String eol = System.getProperty("line.separator");
                        final String mediaItemTitle = mediaItem.getStreamTitle();
                        if (mediaItemTitle.length() > 0)
                        {
                            trackInfoTitle = item.title + eol + eol + mediaItem.getStreamTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        final StringBuilder builder = new StringBuilder();
                        // A status of 0 shows as offline and any other value as online.
                        final int statusId = (mediaItem.status != 0 ? R.string.metadata_status_online
                                                          : R.string.metadata_status_offline);
                        builder.append(getString(statusId))
                        .append(eol)
                        .append(getString(R.string.metadata_current_listeners,
                                mediaItem.currentListeners, mediaItem.uniqueListeners))
                        .append(eol)
                        .append(getString(R.string.metadata_peak_listeners, mediaItem.peakListeners))
                        .append(eol)
                        .append(getString(R.string.metadata_max_listeners, mediaItem.maxListeners))
                        .append(eol)
                        .append(getString(R.string.metadata_bitrate, mediaItem.bitrate));
                        trackInfoShoutcast = builder.toString();
                    }
                    // Lookups that come through here leave artist, album and year blank, so
                    // onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener,
               final DialogInterface.OnCancelListener onCancelListener)
    {
        // OK and Cancel share one click listener, which tells them apart by the which argument;
        // dismissing the dialog goes to the cancel listener instead.
        final android.support.v7.app.AlertDialog.Builder builder =
            new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener).create().show();
    }

    private void showToast(final String message)
    {
        // Empty messages are ignored; otherwise the single reused toast has its text replaced and
        // is shown again.
        if (message == null || message.length() <= 0)
        {
            return;
        }
        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    private void startBlinking()
    {
        // The running flag keeps repeated calls from queueing more than one blink cycle.
        if (blinkController != null)
        {
            final BlinkController controller = blinkController;
            if (!controller.running)
            {
                controller.handler.postDelayed(controller.runnable, controller.delayMillis);
                controller.running = true;
            }
        }
    }

    void stopBlinking()
    {
        // Only acts when the time view has been found; it removes the queued runnable and leaves
        // the time visible.
        if (blinkController != null && currentTimeView != null)
        {
            final BlinkController controller = blinkController;
            controller.handler.removeCallbacks(controller.runnable);
            controller.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(final boolean isPlaying)
    {
        // Exactly one of play and pause is visible; a service playing some other playlist counts
        // as not playing here.
        final boolean isServicePlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isServicePlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isServicePlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateSeekBarAndControls()
    {
        // The seek bar is looked up again on every call because onStop nulls it. When the service
        // is not on this playlist, every control shows the idle state: bar disabled, times at
        // 0:00, placeholder title and no blinking.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }
        if (audioService == null || !isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
        else
        {
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack())
            {
              // The bar's maximum is the track duration, so progress values are positions in the
              // same unit that getPosition returns.
              seekBar.setMax(audioService.getDuration());
              // The title is replaced only while the placeholder or nothing is shown, so a
              // now-playing or error text set by a broadcast is kept.
              if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
              {
                setTrackTitle(audioService.getCurrentTitle());
              }
              String currentTime = "0:00";
              int seekPosition = audioService.getPosition();
              if (seekPosition != -1)
              {
                seekBar.setProgress(seekPosition);
                currentTime = TimeFormatter.format(seekPosition);
              }
              else
              {
                seekBar.setProgress(0);
              }
              setCurrentTimeText(currentTime);
              String totalTime = "0:00";
              seekPosition = audioService.getDuration();
              if (seekPosition != -1)
              {
                totalTime = TimeFormatter.format(seekPosition);
              }
              setTotalTimeText(totalTime);
              // Restarts the once-a-second updater only while playing, matching its own stop
              // condition.
              if (audioService.isPlaying())
              {
                seekBar.postDelayed(progressUpdater, 1000L);
              }
            }
            else
            {
                seekBar.setProgress(0);
            }
            // A fresh listener is attached on each call. User drags seek the service only when it
            // plays this playlist, but the time label follows the drag in every case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar)
                {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode)
    {
        // SEQUENTIAL draws the shuffle icon in the dimmed accent color and SHUFFLE in the full
        // icon color.
        final ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            int color = -1;
            switch (shuffleMode)
            {
              case SEQUENTIAL:
                indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = accentColor;
                break;
              case SHUFFLE:
                color = iconColor;
                break;
              default:
                indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            indicatorShuffle.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
    {
        // OFF is drawn in the dimmed accent color; ONE_TRACK switches to the repeat-one icon, and
        // ONE_TRACK and ALL_TRACKS use the full icon color.
        final ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            int color = -1;
            switch (repeatMode)
            {
              case OFF:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = accentColor;
                break;
              case ONE_TRACK:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = iconColor;
                break;
              case ALL_TRACKS:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = iconColor;
                break;
              default:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            indicatorRepeat.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    private void applyThemeColors(int iconColor)
    {
        // -1 derives the color from the toolbar theme's control color; with no toolbar theme the
        // previous iconColor is kept. accentColor then becomes a dimmed form of it when a theme
        // exists, and every control is tinted with one of the two.
        if (iconColor == -1)
        {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                iconColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.iconColor = iconColor;
            }
        }
        else
        {
            this.iconColor = iconColor;
        }
        this.accentColor = this.iconColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            accentColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.iconColor);
        }
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(this.iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(this.iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(this.iconColor);
        }
        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(this.iconColor);
        }
        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(this.iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(this.iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(this.iconColor);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Broadcasts are ignored while the service plays some other playlist, so this screen only
         * mirrors its own list.
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.lordenia.gims.sans.net.broadcast.STATE_CHANGED".equals(action))
            {
                final String state = intent.getStringExtra("com.lordenia.gims.sans.net.extra.STATE");
                intent.getIntExtra("com.lordenia.gims.sans.net.extra.PLAYER_TYPE", 0);
                // The state extra is the name of a PlaybackState constant. Preparing shows the new
                // title and resets the time, Paused starts blinking, Playing resyncs all controls,
                // and Stopped resets the bar.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                  case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                  case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                  case Playing:
                    updateSeekBarAndControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                  case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // On Stopped any real title is cleared, while the placeholder is left in
                    // place.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                }
                // The rows are redrawn after every state change so each row can show the current
                // state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lordenia.gims.sans.net.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    final int seekPosition = intent.getIntExtra("com.lordenia.gims.sans.net.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.lordenia.gims.sans.net.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.lordenia.gims.sans.net.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder; while the service is stopped and something
                // other than the placeholder is shown, the title is cleared instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.lordenia.gims.sans.net.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.lordenia.gims.sans.net.broadcast.ERROR".equals(action))
            {
                // Error messages take the place of the track title.
                final String errorText = intent.getStringExtra("com.lordenia.gims.sans.net.extra.ERROR_MESSAGE");
                if (errorText != null)
                    setTrackTitle(errorText);
            }
        }
    }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      // The rows show each item's cache state.
      final RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.notifyDataSetChanged();
      }
    }
  }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * LOADED and EXPANDED decide, before replacing the playlist, whether to hand it to the
         * service: yes when the service has no playlist or its playlist isSameAs the old one. The
         * manager's playlist is then adopted with the stored modes, synced into the service and
         * shown; only LOADED saves it again.
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.lordenia.gims.sans.net.Audio525522.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                final boolean playNewPlaylist = !(audioService == null ||
                    (audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist pendingPlaylist = Audio525522_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null)
                {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // Runs after syncServicePlaylist, so a service that was already on this list
                    // receives the new instance from index 0.
                    if (playNewPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBarAndControls();
                    // The blinking cue is put back when the service is paused on the newly adopted
                    // list.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.lordenia.gims.sans.net.Audio525522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action))
            {
                // Nothing stored could be loaded, so the playlist is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.lordenia.gims.sans.net.Audio525522.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action))
            {
                final boolean playNewPlaylist = !(audioService == null ||
                    (audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expandedPlaylist = Audio525522_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playNewPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is removed even when the manager had no playlist to hand over.
                hideRefreshMenu();
            }
            else if ("com.lordenia.gims.sans.net.Audio525522.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.lordenia.gims.sans.net.Audio525522.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String status = intent.getStringExtra("com.lordenia.gims.sans.net.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                  // The status extra is the name of a PlaylistStatus constant; only an expanding
                  // error needs the spinner removed.
                  switch (PlaylistStatus.valueOf(status))
                  {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                      break;
                    case ERROR_EXPANDING:
                      hideRefreshMenu();
                      break;
                  }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.lordenia.gims.sans.net.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.lordenia.gims.sans.net.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    final class CacheSyncTask
        extends AsyncTask
    {
        /**
         * Set by the creator before execute; doInBackground reads this activity's fields through
         * it.
         */
        Audio525522 activity;

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            // With no playlist or no cache service there is nothing to check.
            if (activity.playlist == null || activity.audioCacheService == null)
            {
                return Boolean.FALSE;
            }
            final String externalStorageState = Environment.getExternalStorageState();
            // A read-only mount still counts, because only the existence of files is checked.
            boolean externalMounted = (Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
                                           Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState));
            boolean needListUpdate = false;
            // Decides whether queued downloads may be started from this pass.
            final boolean autoDownload = NetworkChecker.isAllowed();
            if (activity.audioService != null)
            {
                final boolean isServicePlaying =
                    activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service is on another playlist an empty item stands in for the current
                // one, so no row is treated as playing.
                final AudioItem nowPlayingItem =
                    (isServicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
                for (int i = 0, count = activity.playlist.size();
                     i < count && !isCancelled(); i++)
                {
                    final AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null)
                        continue;

                    // if this item is playing,
                    // update the cache map and
                    // change its status as appropriate
                    boolean itemIsPlaying = false;
                    final String itemUrl = audioItem.url;
                    if (nowPlayingItem != null)
                  {
                      final String nowPlayingUrl = nowPlayingItem.url;
                      if (itemUrl != null && nowPlayingUrl != null)
                      {
                          // Urls are normalized and compared ignoring case, so two spellings of
                          // one address match.
                          itemIsPlaying = (AudioItem.normalize(itemUrl)
                                               .equalsIgnoreCase(
                                               AudioItem.normalize(nowPlayingUrl)));
                      }
                  }
                  if (activity.audioCacheService.hasEntry(itemUrl))
                  {
                      final CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                      // A temporary entry loses its flag when its file is gone, and a DOWNLOADED
                      // entry gets the flag when the file is there or falls back to NONE when it
                      // is not. An unmounted storage counts as a missing file.
                      if (cacheItem.temporary)
                      {
                          boolean exists = false;
                          if (externalMounted)
                          {
                              exists = activity.cachedFileExists(cacheItem.fileName);
                          }
                          if (!exists)
                          {
                              activity.audioCacheService.setItemFlag(itemUrl, false);
                              needListUpdate = true;
                          }
                      }
                      else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                      {
                          boolean exists = false;
                          if (externalMounted)
                          {
                              exists = activity.cachedFileExists(cacheItem.fileName);
                          }
                          if (exists)
                          {
                              activity.audioCacheService.setItemFlag(itemUrl, true);
                          }
                          else
                          {
                              activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheStatus.NONE);
                          }
                          needListUpdate = true;
                      }
                      final CacheItem.CacheStatus itemStatus = cacheItem.status;
                      // A queued download is started when the network check allows it, except for
                      // live streams and items that cannot be cached.
                      if (autoDownload && itemStatus == CacheItem.CacheStatus.QUEUED)
                      {
                          if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                          {
                              activity.audioCacheService.downloadFile(audioItem.url);
                          }
                      }
                      else if (itemStatus == CacheItem.CacheStatus.PLAYING ||
                               itemStatus == CacheItem.CacheStatus.STREAMING)
                      {
                          // A PLAYING or STREAMING status left on a row that is not the service's
                          // current track is reset to STOPPED.
                          if (!isServicePlaying || !itemIsPlaying)
                          {
                              activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheStatus.STOPPED);
                              needListUpdate = true;
                          }
                      }
                  }
                  // The current track's status follows the service: STREAMING or PLAYING while it
                  // plays, PAUSED while paused.
                  if (isServicePlaying && itemIsPlaying)
                  {
                      if (activity.audioService.isPlaying())
                      {
                          CacheItem.CacheStatus playStatus = CacheItem.CacheStatus.PLAYING;
                          if (activity.audioService.isStreaming())
                          {
                              playStatus = CacheItem.CacheStatus.STREAMING;
                          }
                          activity.audioCacheService.setItemStatus(itemUrl, playStatus);
                          needListUpdate = true;
                      }
                      else if (activity.audioService.isPaused())
                      {
                          activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheStatus.PAUSED);
                          needListUpdate = true;
                      }
                  }
                }
            }
            else
            {
                // Without a service only the file checks run; no playback status is changed.
                final int count = activity.playlist.size();
                // if audioService is null,
                // correct cache list discrepencies as best you can
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                  final AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem == null)
                  {
                    continue;
                  }
                  final String itemUrl = audioItem.url;
                  if (activity.audioCacheService.hasEntry(itemUrl))
                  {
                    final CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                    if (cacheItem.temporary)
                    {
                      boolean exists = false;
                      if (externalMounted)
                      {
                        exists = activity.cachedFileExists(cacheItem.fileName);
                      }
                      if (!exists)
                      {
                        activity.audioCacheService.setItemFlag(itemUrl, false);
                        needListUpdate = true;
                      }
                    }
                    else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                    {
                      boolean exists = false;
                      if (externalMounted)
                      {
                        exists = activity.cachedFileExists(cacheItem.fileName);
                      }
                      if (exists)
                      {
                        activity.audioCacheService.setItemFlag(itemUrl, true);
                      }
                      else
                      {
                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheStatus.NONE);
                      }
                      needListUpdate = true;
                    }
                  }
                }
            }
            return needListUpdate;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            // The result is the Boolean from doInBackground; a cancelled task or an unchanged
            // cache leaves the list as it is.
            if (!isCancelled() && (Boolean) result)
            {
                if (activity.recyclerView != null)
                {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
