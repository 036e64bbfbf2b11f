package com.lordenia.gims.sans.net;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.lordenia.gims.sans.net.Playlist.PlaylistExpander;
import com.lordenia.gims.sans.net.Playlist.Audio525522_PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService which manages all playlist loading, saving, and expanding. Intents are handled one
 * at a time, although there can be many sequential actions in the queue.
 * <p/>
 * Intents to this class specify the action to be performed (load, expand, save or cancel), as well
 * as a playlist file name in the application's private file storage.
 * <p>
 * All actions are asynchronous. When an operation finishes, this class sends a local broadcast
 * describing the outcome (loaded, not loaded, expanded, saved or error), with the file name,
 * playlist id or status as extras.
 * </p>
 * <p>
 * The current status of the service is also written to {@link android.content.SharedPreferences},
 * so callers may check it with {@link #isLoading(ContextWrapper)},
 * {@link #isExpanding(ContextWrapper)} and {@link #isSaving(ContextWrapper)}.
 * </p>
 * <p/>
 * The most recently loaded or expanded playlist is kept in a {@code static} field.
 *
 * @see com.lordenia.gims.sans.net.Playlist
 */
public class Audio525522_PlaylistManager extends IntentService {


	//Actions constants for triggering different functions in the service.
	private static final String ACTION_PREFIX = "com.lordenia.gims.sans.net.Audio525522.PlaylistManager.";
	private static final String ACTION_LOAD = "com.lordenia.gims.sans.net.Audio525522.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.lordenia.gims.sans.net.Audio525522.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.lordenia.gims.sans.net.Audio525522.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.lordenia.gims.sans.net.Audio525522.PlaylistManager.action.CANCEL";

	//Broadcast actions sent when an operation finishes.
	private static final String ACTION_PLAYLIST_LOADED = "com.lordenia.gims.sans.net.Audio525522.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.lordenia.gims.sans.net.Audio525522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.lordenia.gims.sans.net.Audio525522.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.lordenia.gims.sans.net.Audio525522.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.lordenia.gims.sans.net.Audio525522.PlaylistManager.broadcast.ERROR";

	//Intent extras.
	private static final String EXTRA_FILENAME = "com.lordenia.gims.sans.net.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lordenia.gims.sans.net.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.lordenia.gims.sans.net.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.lordenia.gims.sans.net.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.lordenia.gims.sans.net.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lordenia.gims.sans.net.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lordenia.gims.sans.net.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lordenia.gims.sans.net.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lordenia.gims.sans.net.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	//Shared preferences holding the service status.
	private static final String SHARED_PREFERENCES_NAME = "com.lordenia.gims.sans.net.Audio525522.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * These are volatile because onStartCommand and onDestroy read and change them on the main
	 * thread while the worker thread is using them.
	 */
	private volatile Playlist.Audio525522_PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;

	//Broadcaster object, used to notify other app components of completed load, expand, or save
	//operations.
	private LocalBroadcastManager broadcaster;

	//Current state of the service.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	//Playlist most recently loaded or expanded.
	private static Playlist currentPlaylist;

	/**
	 * Constructor - just calls its super class with a given {@code name}.
	 */
	public Audio525522_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio525522_PlaylistManager");
	}

	/**
	 * Factory method to make it easy to create an Intent to LOAD playlist object from a file.
	 * Note that the MAX_AGE_MILLISECS extra value will be 0.
	 *
	 * @param context  the context used to address this service
	 * @param filename the name of the file to load
	 * @return the load intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The intent is explicit, naming this class, so only this service receives it.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio525522_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads a playlist from a file.
	 *
	 * @param filename     the name of the file to read the playlist from.
	 * @param maxAgeMillis maximum age of the file; 0 or less accepts any age.
	 * @return the playlist, or null if it could not be read, was cancelled or is too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist p = null;
		long millis;

		loader = new Playlist.Audio525522_PlaylistFile();
		if (loader != null) {

			try {
				millis = System.currentTimeMillis();

				loader.load(this, filename);
				// A file that can't be read as a playlist ends the load as ERROR_LOADING; a cancel
				// is reported by the caller.
				if (loader.isCancelled() || (loader.state == Audio525522_PlaylistFile.FileState.FAILED)) {
					if (loader.state == Audio525522_PlaylistFile.FileState.FAILED) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// Age is the current time minus the file's timestamp. For example, with
				// maxAgeMillis 86400000 and a file stamped 172800000 ms ago, 172800000 > 86400000,
				// so the result is STALE. A negative age means the timestamp is in the future,
				// which is also treated as stale.
				millis = millis - loader.timestamp;

				if (maxAgeMillis > 0 && (millis < 0 || millis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);

				} else {

					p = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(p);
				}
			} catch (FileNotFoundException fe) {
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster is set here, before any intent is handled, because every outcome is
		// reported through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels any loading or expansion that is still in progress.
	 */
	@Override
	public void onDestroy() {

		// A save in progress is not cancelled, so a file being written is allowed to finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.state == Audio525522_PlaylistFile.FileState.LOADING
					|| loader.state == Audio525522_PlaylistFile.FileState.SAVING)) {
				loader.state = Audio525522_PlaylistFile.FileState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.state == PlaylistExpander.ExpanderState.PENDING
				|| expander.state == PlaylistExpander.ExpanderState.RUNNING)) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Performs the load, expand or save action named by the intent and broadcasts its outcome.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename;
		Resources resources;
		long maxAgeMillis;
		String[] files;
		String[] titles;
		String[] descriptions;
		String[] trackTypes;

		Playlist newp = null, checkPlaylist = null;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent. createLoadIntent
				// always puts 0, which accepts a file of any age.
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty file name is reported as ERROR_LOADING without trying to read.
				if (filename != null && !"".equals(filename)) {

					checkPlaylist = loadPlaylist(filename, maxAgeMillis);


					/*
					 * Broadcast a message indicating that the playlist has been loaded, if one
					 * was read. Note that it could still be null, which will mean some error
					 * occurred. Bundle appropriate data in the extended information.
					 */
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (checkPlaylist == null) {
							Intent failIntent = new Intent();
							failIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							failIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status extra tells listeners why no playlist was loaded: STALE,
							// NOT_FOUND or ERROR_LOADING.
							failIntent.putExtra(EXTRA_STATUS, status.name());
							failIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(failIntent);

						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only when a load succeeds and was
							// not cancelled. A failed load keeps the previous one.
							currentPlaylist = checkPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, checkPlaylist.playlistId);
							broadcaster.sendBroadcast(broadcastIntent);
						}

					} else {

						//cancelled while loading a file.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				checkPlaylist = currentPlaylist;
				// Expansion needs a playlist already held in currentPlaylist, from a load or from
				// setCurrentPlaylist. Otherwise an error with no extras is broadcast.
				if (checkPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				//Read parameters from the intent
				String playlistId = checkPlaylist.playlistId;

				String dest = intent.getStringExtra(EXTRA_FILENAME);
				// A null dest passes this test; savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAtEnd = !"".equals(dest)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// A cancel that arrived before this point skips the expansion entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, checkPlaylist.playlistId);
					return;
				} else {
					if ((resources = getResources()) != null) {
						expander = new Playlist.PlaylistExpander(checkPlaylist.playlistId, checkPlaylist.title);
						if (expander != null) {
							// Each missing extra defaults to resource id 0. getStringArray throws
							// Resources.NotFoundException for an id that does not exist, and this
							// method does not catch it.
							files = resources.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0));
							titles = resources
									.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0));
							descriptions = resources.getStringArray(
									intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
							trackTypes = resources.getStringArray(
									intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));

							// The expanded playlist takes its path, extension, MIME type and
							// language from the playlist it expands.
							expander.folder = checkPlaylist.folder;
							expander.fileExtension = checkPlaylist.fileExtension;
							expander.mimeType = checkPlaylist.mimeType;
							expander.language = checkPlaylist.language;
							newp = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				/*
				 * Broadcast a message indicating that the playlist has been expanded, if a new one
				 * was read. Note that it could still be null, which will mean some error
				 * occurred. Bundle appropriate data in the extended information.
				 */
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (newp != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The service is given the expanded playlist, which replaces the one it holds.
					AudioService.onPlaylistExpanded(newp);

					if (newp != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// After a successful expansion, the expanded playlist replaces the one it
						// was built from, so a following SAVE writes the expanded version.
						currentPlaylist = newp;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newp.playlistId);
						broadcaster.sendBroadcast(broadcastIntent);
					}

					// Saving happens only after the expanded broadcast has been sent, so listeners
					// hear EXPANDED before any SAVED or error for the file.
					if (saveAtEnd) {
						savePlaylist(newp, dest);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				//Save the playlist to a file.
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever playlist is current. If none is set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//Cancelling is handled in onStartCommand.

			}
		}
	}

	/**
	 * Handles a cancel request as soon as it arrives, instead of waiting for the intent queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			// This runs on the main thread as soon as the intent arrives, so it can flag the
			// loader and expander while onHandleIntent is still working on an earlier intent.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// This flag is an instance field that nothing clears, so once set, every later
				// load or expand handled by this instance reports cancellation.
				cancelled = true;
				if (loader != null) {
					loader.state = Audio525522_PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Cancel intents still reach super, so they are queued like any other intent;
		// onHandleIntent does nothing when it gets to them.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Save a playlist to a file.
	 *
	 * @param p        the playlist to save
	 * @param filename the name of the file to write
	 */
	private void savePlaylist(Playlist p, String filename) {

		DataOutputStream out;
		Audio525522_PlaylistFile actualfile;

		// A null playlist or a null or empty file name fails at once, before any file is opened.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The save goes through the loader field so that onStartCommand and onDestroy can see its
		// state.
		loader = new Playlist.Audio525522_PlaylistFile(p);
		actualfile = loader;

		if (actualfile == null) {
			return;
		}

		try {

			actualfile.state = Audio525522_PlaylistFile.FileState.SAVING;

			out = null;
			try {
				out = new DataOutputStream(new BufferedOutputStream(
						openFileOutput(filename, Context.MODE_PRIVATE)));
				actualfile.write(out);
				actualfile.state = Audio525522_PlaylistFile.FileState.DONE;
			} catch (
					IOException e
					) {
				actualfile.state = Audio525522_PlaylistFile.FileState.FAILED;
				// The exception is rethrown so the outer handler sets ERROR_SAVING and broadcasts
				// the error.
				throw e;
			} finally {
				// Flush and close run even after a write failure. An IOException raised here
				// reaches the outer catch and reports ERROR_SAVING, even if the state was already
				// set to DONE.
				if (out != null) {
					try {
						out.flush();
					} finally {
						out.close();
					}
				}
			}

			setStatus(PlaylistStatus.SAVED);
			//broadcast that the file was saved.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);

			broadcaster.sendBroadcast(broadcastIntent);

		} catch (IOException ie) {
			ie.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Set the service state to {@code newStatus} and write it to the shared preferences.
	 *
	 * @param newStatus the new status
	 */

	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		prefs = getSharedPreferences(SHARED_PREFERENCES_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, newStatus.name());
				// commit writes synchronously, so a status read through readStatus matches this
				// value by the time any broadcast that follows is sent.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errIntent = new Intent();
		errIntent.setAction(ACTION_ERROR);
		errIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read after the caller has set it, so the extra names the failure state,
		// for example ERROR_LOADING or CANCELLED_EXPANDING.
		errIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errIntent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}




	/**
	 * Check to see if the file is being loaded.
	 *
	 * @param context to read its private shared preferences
	 * @return true if the file is being loaded or being expanded.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading, because expansion produces a new playlist.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check to see if the playlist is being expanded.
	 *
	 * @param context to read its private shared preferences
	 * @return true if the playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check to see if the file is being saved.
	 *
	 * @param context to read its private shared preferences
	 * @return true if the file is being stored or the playlist is being expanded.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, because an expansion may end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Read the current playlist loading status, or PlaylistStatus.UNKNOWN if it has not been started.
	 *
	 * @param context to read its private shared preferences
	 * @return the App's current playlist's loading status.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				MODE_PRIVATE);
		// Without a stored value the result is UNKNOWN, which every is-check above treats as
		// false.
		if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {

			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(
					prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newp) {

		currentPlaylist = newp;
	}

}
