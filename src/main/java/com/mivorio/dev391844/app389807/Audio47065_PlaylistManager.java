/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a volatile
 * field and also in private shared preferences, so the static queries (getStatus, isLoading,
 * isSaving, isExpanding) read the persisted value through any context. The loaded or expanded
 * playlist is kept in a static field that expand and save read as their input. Cancel intents are
 * caught on the main thread in onStartCommand, which sets a flag and marks the active loader or
 * expander cancelled; onHandleIntent checks these after the long-running work. onCreate must run
 * before anything is broadcast, because it obtains the broadcast manager.
 */
package com.mivorio.dev391844.app389807;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * A service for playlist loading, saving and expanding. All actions other
 * than cancelling are started as an IntentService with the appropriate action.
 * Cancelling is handled in onStartCommand(). If "save after expanding" is
 * requested, the expanded playlist is saved right after expanding.
 */
public class Audio47065_PlaylistManager extends IntentService {
	// Shared preferences holding the persisted status
	protected static final String PREFS_NAME =
		"com.mivorio.dev391844.app389807.Audio47065.PlaylistManager";
	protected static final String PREFIX =
		"com.mivorio.dev391844.app389807.Audio47065.PlaylistManager.";
	protected static final String PREF_STATUS = "STATUS";

	// Actions
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";

	// Extras and corresponding keys used for intents
	private static final String EXTRA_PREFIX =
		"com.mivorio.dev391844.app389807.PlaylistManager.";
	/**
	 * Extras use EXTRA_PREFIX, which differs from the PREFIX used for actions and broadcasts, so
	 * senders must use these constants rather than build the keys from PREFIX.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_DESCRIPTIONS_RES_ID
		= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID
		= EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS
		= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID
		= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING
		= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID
		= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID
		= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	// Broadcast actions
	protected static final String ACTION_BROADCAST_ERROR =
		PREFIX + "broadcast.ERROR";
	protected static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
		PREFIX + "broadcast.PLAYLIST_EXPANDED";
	protected static final String ACTION_BROADCAST_PLAYLIST_LOADED =
		PREFIX + "broadcast.PLAYLIST_LOADED";
	protected static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
		PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	protected static final String ACTION_BROADCAST_PLAYLIST_SAVED =
		PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * savePlaylist also replaces this with a loader that wraps the playlist being saved, so after
	 * a save it refers to that saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader; // Kept so it can be cancelled
	private volatile Playlist.PlaylistBuilder expander;  // Kept so it can be cancelled
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
	 * it, so setStatus must be called before either of them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * nothing in this class resets it to false.
	 */
	private volatile boolean cancelled; // Allows cancel before starting
	/**
	 * Static, so it is shared by every instance and outlives a destroyed service in the same
	 * process; set on a successful load or expand and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio47065_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio47065_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
			Audio47065_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
		// extra gets one day instead, the default applied in onHandleIntent.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/*
	 * Load an existing playlist from the given file. Fails if maxAgeMillis
	 * is > 0 and the playlist is older than that many milliseconds.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try {
				// Taken before loading, so the age is measured from when the load began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A failed load sets ERROR_LOADING; a cancelled load returns null without changing
				// the status, and onHandleIntent then replaces it with CANCELLED_LOADING.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return null;
				// Example: with maxAgeMillis at one day (86,400,000) and a saved timestamp
				// 90,000,000 ms before now, the age exceeds the limit, so the status becomes STALE
				// and null is returned. A negative age, meaning a timestamp in the future, is also
				// treated as stale.
				long age = now - loader.timestamp;
				if (maxAgeMillis > 0
					&& (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified here, before onHandleIntent sends the loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException because it is a subclass; the playlist stays null
				// and the status becomes NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

	/*
	 * Returns the current status of the playlist manager.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// With nothing stored, UNKNOWN is returned. A stored name that matches no constant makes
		// valueOf throw IllegalArgumentException.
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
				PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static public String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio47065_PlaylistManager.currentPlaylist = playlist;
	}

	/*
	 * Save the given playlist under the given filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Without a playlist or a non-empty filename, nothing is written and an error broadcast
		// carrying ERROR_SAVING is sent.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// While the status is SAVING, onDestroy leaves the loader running, so a save in progress
		// is not cancelled when the service stops.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			// The saved broadcast carries only the filename, not a playlist id.
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/*
	 * Set and persist our status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit() writes synchronously, so the stored status is current before the next
				// step runs.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status name so that receivers can tell which operation failed and how, for
		// example CANCELLED_EXPANDING or ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	// Get the local broadcast manager used for all broadcasts
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must be set before onHandleIntent runs.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled only when no save is in progress, while a pending or running
		// expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * onHandleIntent() is called in a worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so even an invalid request
				// briefly shows as loading.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Don't save or broadcast if we've been cancelled either via
				// onDestroy() or intent passed to onStartCommand()
				if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
					// Checked after loadPlaylist returns, so a cancelled load is neither cached
					// nor reported as loaded, and this status replaces whatever loadPlaylist set,
					// FRESH included.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						// Broadcast success
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only on success, so a failed or stale load leaves the previous
						// playlist in place.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// Broadcast that the playlist couldn't be loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is the one loadPlaylist left, such as NOT_FOUND, STALE or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist was last loaded, expanded or set.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// All four resource ids are passed straight to getStringArray, so the caller must
				// supply each of them.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving happens only when the flag is set and the filename is not empty; a
				// missing (null) filename passes this test, and savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;

				// Don't expand if we've been cancelled either via
				// onDestroy() or intent passed to onStartCommand()
				if (cancelled) {
					// Skips building, so expandedPlaylist stays null.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Create a PlaylistBuilder, using the old playlist
						expander = new Playlist.PlaylistBuilder(
							playlist.id, playlist.name);
						if (expander != null) {
							// The new builder takes the old id and name, and the metadata is
							// copied below, so the expanded playlist keeps the original identity
							// and differs only in the tracks added from these arrays.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.copyright = playlist.copyright;
							expander.author = playlist.author;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expandedPlaylist = expander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
				// A cancel that arrives during the build takes precedence over any playlist that
				// was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					// The EXPANDED status, the AudioService notification and the broadcast all
					// come before any save, so receivers see the expanded broadcast before the
					// saved one.
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						// Broadcast success
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Save if requested
					if (saveAfterExpanding) {
						// Moves the status on to SAVING and then to SAVED or ERROR_SAVING, and
						// sends its own broadcast.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the shared current playlist; savePlaylist sets SAVING again and validates
				// both inputs.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/*
	 * Cancel the current operation, if possible.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is busy. The cancel intent is still passed to super and later reaches
		// onHandleIntent, which ignores it, and stopSelf() leads to onDestroy.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
