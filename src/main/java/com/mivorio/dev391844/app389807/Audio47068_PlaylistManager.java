/*
 * Runs playlist work on a background worker: loading a playlist file, expanding the current
 * playlist with tracks from string-array resources, and saving it. onHandleIntent picks the step
 * by action and calls loadPlaylist, expandPlaylist or savePlaylist. Each step records its status
 * in a volatile field and in SharedPreferences, so the static helpers can report progress to other
 * components. Results go out as local broadcasts, and the playlist kept in static currentPlaylist
 * is what EXPAND and SAVE work on, so one of those needs a prior LOAD or setCurrentPlaylist call.
 * Cancellation arrives through onStartCommand on the main thread, which marks the flag, loader and
 * builder that the worker checks.
 */
package com.mivorio.dev391844.app389807;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio47068_PlaylistManager extends IntentService {
	/**
	 * Preferences file holding the last status; setStatus writes it and getStatus reads it, so it
	 * outlives any single service instance.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev391844.app389807.Audio47068.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	private static final String PREFIX = "com.mivorio.dev391844.app389807.Audio47068.PlaylistManager.";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * These extra keys do not share PREFIX (they lack the Audio47068 segment), so getPrefix() does
	 * not cover them.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev391844.app389807.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev391844.app389807.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev391844.app389807.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev391844.app389807.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev391844.app389807.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev391844.app389807.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev391844.app389807.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev391844.app389807.PlaylistManager.extra.STATUS";

	/**
	 * Static so it survives between service instances; replaced only after a successful load or
	 * expand.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL intent and not cleared afterwards, so every later intent handled by
	 * this instance sees it.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;

	public Audio47068_PlaylistManager() {
		super("Audio47068_PlaylistManager");
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isBusySaving, since an expand may end
	 * with a save.
	 */
	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * commit() writes synchronously, so a getStatus call from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus stat) {
		status = stat;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, stat.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(
						PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; without this extra
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio47068_PlaylistManager.ACTION_LOAD,
				null, context, Audio47068_PlaylistManager.class);
		intent.putExtra(Audio47068_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio47068_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader field also holds the save helper, so it is not marked cancelled while SAVING.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (builder != null && (builder.isPending() || builder.isRunning()))
			builder.cancel();
		super.onDestroy();
	}

	/*
	 * Called on worker thread
	 * 
	 * @param intent (action, extras) (LOAD: name of playlist file, maximum age
	 * in ms . if file is older than this it will be considered stale) (EXPAND:
	 * resource IDs for file, titles, descriptions and track types;
	 * SAVE_AFTER_EXPANDING: boolean whether to save the expanded playlist to
	 * filesystem) (SAVE: filename for output file)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action, filename;
		Playlist currPlaylist, newPlaylist;
		int filesResId, titlesResId, descriptionsResId, trackTypesResId;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) { // load playlist from filesystem ?
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					newPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the null result, because a cancelled load
					// also returns null and must be reported as CANCELLED_LOADING, not NOT_LOADED.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist != null) { // loaded playlist ok ?
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
					} else { // playlist could not be loaded
						// Status here is NOT_FOUND, STALE or ERROR_LOADING as set by loadPlaylist,
						// so receivers can tell why.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager
								.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) { // expand playlist
				setStatus(PlaylistStatus.EXPANDING);
				currPlaylist = currentPlaylist;
				if (currPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String currPlaylistId = currPlaylist.id;
					// 0 is the value used when an extra is absent.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, not "", so it passes this test; savePlaylist
					// then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(saveFilename)) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPlaylist.id);
						newPlaylist = null;
					} else {
						newPlaylist = expandPlaylist(currPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					}
					// Checked after expandPlaylist returns because onStartCommand may cancel the
					// builder while it is building.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is told before the broadcast goes out.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							localBroadcastManager
									.sendBroadcast(broadcast);
						}
						// Runs after the EXPANDED broadcast, so status moves on to SAVING and then
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
						    savePlaylist(newPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) { // save playlist as file
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Works on whatever playlist the static field holds; null leads to an ERROR_SAVING
				// broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {

			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Starts a builder with the current playlist's id and name, copies its metadata, and adds
	 * tracks from four parallel string arrays. Returns null if the playlist or resources are
	 * missing. The builder is kept in the field so onStartCommand and onDestroy can cancel it
	 * mid-build.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist result = null;

		Resources resources;
		if (playlist != null && (resources = getResources()) != null) {
			builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
			if (builder != null) {
				String[] filenames = resources.getStringArray(filesResId);
				String[] titles = resources.getStringArray(titlesResId);
				String[] descriptions = resources.getStringArray(descriptionsResId);
				String[] trackTypes = resources.getStringArray(trackTypesResId);
				builder.author = playlist.author;
				builder.imageUrl = playlist.imageUrl;
				builder.description = playlist.description;
				builder.copyright = playlist.copyright;
				result = builder.addTracks(
								filenames, titles, descriptions, trackTypes)
						.build();
			}
		}

		return result;
	}

	/**
	 * Wraps the playlist in a new loader, replacing the field, and writes it. On success it
	 * broadcasts SAVED and returns; a null or empty filename, a null playlist or an IOException
	 * all fall through to the ERROR_SAVING broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			if ((loader = new Playlist.PlaylistLoader(playlist)) == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager
						.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns a playlist only when the load finishes without cancellation or failure and the file
	 * is fresh enough; otherwise status records the reason and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the moment loading
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// has load been cancelled or failed while in progress ?
				if (loader.isCancelled() || loader.hasFailed()) {
					// A cancelled load that has not failed leaves status at LOADING; the caller
					// detects it through loader.isCancelled().
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {// success ?
					// Example: maxAge is one day (86,400,000 ms) and the file timestamp is
					// 90,000,000 ms before now, so age exceeds maxAge and status becomes STALE. A
					// timestamp later than now gives a negative age, which is also STALE unless
					// maxAge is 0 or less.
					long age = now - loader.timestamp;
					if ((maxAge <= 0) || (age >= 0 && age <= maxAge)) { 
						playlist = loader.createPlaylist(this); 
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else // too old... can't use
						setStatus(PlaylistStatus.STALE); 
				}
			} catch (FileNotFoundException e) { // file not found
				// This catch precedes the IOException one because FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) { // error loading playlist
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Adds the current status name so receivers can tell which step failed; filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel takes effect while
	 * earlier work is still running instead of waiting in the queue. The CANCEL intent is still
	 * passed to super and queued, where onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (builder != null)
				builder.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
