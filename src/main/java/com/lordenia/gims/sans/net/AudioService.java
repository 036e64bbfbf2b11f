/*
 * Plays the tracks of a Playlist through one MediaPlayer at a time, driven by the PLAY, PAUSE,
 * STOP, PREVIOUS and NEXT start commands. play releases the old player, chooses the data source,
 * moves to Preparing and calls prepareAsync; onPrepared then starts playback, and onCompletion
 * asks the playlist for the next track. Playlists arrive through the static onPlaylistLoaded and
 * onPlaylistExpanded, which post to the main thread and reach the running service through
 * instance. The bound cache service, null until its connection is up, provides cached file paths
 * and keeps the position of a cached track.
 */
package com.lordenia.gims.sans.net;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: a local track from the APK's assets, a remote file from the
 * audio cache when it holds a copy, else a remote file or live stream from the network. Every
 * change of state is sent as a local broadcast, and the service stays in the foreground with a
 * notification while a track is on.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers the time from prepareAsync until onPrepared; only Playing and Paused mean a
     * player that can be queried.
     */
    enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.lordenia.gims.sans.net.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.lordenia.gims.sans.net.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.lordenia.gims.sans.net.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.lordenia.gims.sans.net.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.lordenia.gims.sans.net.audio.action.NEXT";
    private static final String EXTRA_PREFIX = "com.lordenia.gims.sans.net.extra.";
    private static final String BROADCAST_PREFIX = "com.lordenia.gims.sans.net.broadcast.";
    private static final String CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onCreate and cleared in onDestroy, so the static playlist callbacks can reach the
     * running service or find none.
     */
    private static AudioService instance;

    /**
     * The track that setPlaylist starts when autoPlay is set.
     */
    int startIndex;
    private Playlist playlist;
    private boolean autoPlay;
    /**
     * Id of a playlist a PLAY command asked for that was not held yet; takePlaylist accepts a
     * playlist with this id even when it differs from the current one.
     */
    private String pendingPlaylistId;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * True only when the data source is the network url itself.
     */
    private boolean streaming;
    /**
     * Position that onPrepared seeks to, taken from a cached track's entry; it is 0 for every
     * other track.
     */
    private int resumePosition;
    /**
     * Null until onServiceConnected runs and after a disconnect, so each use checks it first.
     */
    private CacheService cacheService;
    private LocalBroadcastManager broadcaster;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object, so its methods are called
            // directly.
            cacheService = (CacheService) ((ServiceBinder) service).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Called by the playlist manager's worker thread when it has loaded a playlist.
     */
    static void onPlaylistLoaded(Playlist p) {
        offerPlaylist(p);
    }

    static void onPlaylistExpanded(Playlist p) {
        offerPlaylist(p);
    }

    private static void offerPlaylist(final Playlist p) {
        // Posting to the main looper runs takePlaylist on the thread that handles every other
        // state change, even though the loader calls from its worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checked when the posted task runs, because the service may have been destroyed
                // after the post.
                if (instance != null && p != null) {
                    instance.takePlaylist(p);
                }
            }
        });
    }

    /**
     * A new version of the playlist that the service holds, or waits for, replaces it; the track
     * that is on keeps its place.
     */
    private void takePlaylist(Playlist p) {
        // Example: the track on is at index 2 of the old list and at index 3 of the new one, so
        // the new list's current index becomes 3. indexOf matches by AudioItem.equals; if the
        // track is not found, the new list keeps its own index.
        boolean awaited = p.playlistId != null && p.playlistId.equals(pendingPlaylistId);
        if (awaited || p.isSameAs(playlist)) {
            int index = currentItem != null ? p.items.indexOf(currentItem) : -1;
            if (index >= 0) {
                p.setCurrentIndex(index);
            }
            pendingPlaylistId = null;
            setPlaylist(p);
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * With auto play set, the new playlist starts at startIndex.
     */
    void setPlaylist(Playlist p) {
        playlist = p;
        if (autoPlay && p != null) {
            // Cleared before play, so a later update of the same playlist does not restart
            // playback.
            autoPlay = false;
            play(startIndex);
        }
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    boolean isStreaming() {
        return streaming;
    }

    boolean hasCurrentTrack() {
        return currentItem != null;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getCurrentTitle() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    private boolean isPrepared() {
        // Position and duration are read only from a prepared player; otherwise the getters return
        // -1.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    void seekTo(int positionMs) {
        if (isPrepared()) {
            player.seekTo(positionMs);
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", positionMs));
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Android O and later post no notification without a channel; low importance keeps it
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // BIND_AUTO_CREATE starts the cache service if it is not running; the connection fills
        // cacheService later.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // stop runs before unbinding so that storeProgress can still save the position to the
        // cache service.
        stop();
        unbindService(cacheConnection);
        instance = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // A PLAY for a playlist other than the one held; the track is deferred until that
            // playlist arrives.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                // Another playlist's track: it plays once that playlist is loaded.
                startIndex = Math.max(index, 0);
                autoPlay = true;
                pendingPlaylistId = playlistId;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                // If the playlist manager already holds that playlist, it is taken at once;
                // otherwise the load intent is sent, and its result comes back through
                // onPlaylistLoaded.
                Playlist loaded = Audio525522_PlaylistManager.getCurrentPlaylist();
                if (loaded != null && playlistId.equals(loaded.playlistId)) {
                    takePlaylist(loaded);
                } else if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // With the load cancelled, autoPlay is cleared, so a later arrival of that
                        // playlist does not start playing.
                        autoPlay = false;
                    }
                }
            } else if (state == PlaybackState.Paused && (index < 0 || index == playlist.currentIndex())) {
                resume();
            } else if (playlist != null) {
                play(Math.max(index, 0));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.currentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL lets the playlist move differently than at the natural end of a track, where
            // onCompletion passes AUTOMATIC.
            if (playlist != null && playlist.advance(Playlist.TrackAdvance.MANUAL)) {
                play(playlist.currentIndex());
            }
        }
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The position is saved before release, because storeProgress needs a prepared player.
        storeProgress();
        release();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        resumePosition = 0;
        streaming = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        String url = currentItem.url;
        try {
            if (currentItem.isLocal()) {
                String folder = playlist.folder;
                // Example: folder audio and url a.mp3 open audio/a.mp3 in the assets; with no
                // folder, the url is the asset path.
                AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? url : folder + "/" + url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor is closed once the player has been given the file.
                afd.close();
            } else if (cacheService != null && cacheService.isCachedFile(url)
                    && new File(cacheService.getCachePath(url)).exists()) {
                // The cached copy is used only when the cache has a file for the url and that file
                // exists on disk; playback then resumes from the stored progress.
                player.setDataSource(cacheService.getCachePath(url));
                resumePosition = cacheService.getCacheItem(url).progress;
            } else {
                // Anything else plays from the network, and streaming reports that.
                player.setDataSource(url);
                streaming = true;
            }
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
            broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", currentItem.title));
            // The notification goes up before prepareAsync, so the service is in the foreground
            // while the track buffers.
            startForeground(NOTIFICATION_ID, buildNotification());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers the IllegalStateException and IllegalArgumentException that
            // setDataSource can throw; either way the player is stopped.
            fail(e.toString());
        }
    }

    private void pause() {
        // A PAUSE while Preparing or Stopped is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            storeProgress();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        storeProgress();
        release();
        currentItem = null;
        streaming = false;
        // No STATE_CHANGED broadcast is sent when the player was already stopped.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        stopForeground(true);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Keeps a cached track's position in its cache entry, so that it resumes from there.
     */
    private void storeProgress() {
        // isPrepared is required, since the position of an unprepared or released player cannot be
        // read.
        if (cacheService != null && currentItem != null && isPrepared() && cacheService.isCachedFile(currentItem.url)) {
            cacheService.updateProgress(currentItem.url, player.getCurrentPosition());
        }
    }

    private void fail(String message) {
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
        stop();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The seek happens before start, so a cached track begins at its saved position.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At the end of a track the playlist's repeat and shuffle modes choose the next one.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A cached track that played to its end starts from 0 next time.
        if (cacheService != null && currentItem != null && cacheService.isCachedFile(currentItem.url)) {
            cacheService.updateProgress(currentItem.url, 0);
        }
        // When advance returns false, the playlist has no next track under its modes, and playback
        // stops.
        if (playlist != null && playlist.advance(Playlist.TrackAdvance.AUTOMATIC)) {
            play(playlist.currentIndex());
        } else {
            release();
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Released first, so that stop's storeProgress finds no player and does not query the
        // failed one.
        release();
        fail("Playback error " + what + "/" + extra);
        // Returning true marks the error handled, so MediaPlayer does not then call onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps the same state, so its holders can read it without the service.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets the default category, so receivers whose filters use it match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    private Notification buildNotification() {
        // Tapping the notification opens the audio screen with fromNotification set; the
        // PendingIntent is immutable, and UPDATE_CURRENT updates the extras of one already there.
        Intent open = new Intent(this, Audio525522.class).putExtra("fromNotification", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Ongoing, so the user cannot swipe the notification away while a track is on.
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(currentItem.title)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }
}
