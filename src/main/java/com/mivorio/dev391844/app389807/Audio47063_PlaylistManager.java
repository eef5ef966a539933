/*
 * Runs playlist work on a background IntentService queue. A load intent reads a saved playlist and
 * checks its age. An expand intent rebuilds the current playlist with tracks from string-array
 * resources. A save intent writes the current playlist to a file. Each step records a
 * PlaylistStatus both in the volatile field and in private SharedPreferences, so the static
 * isLoading-style checks can read progress from any ContextWrapper. Results reach listeners as
 * LocalBroadcastManager broadcasts, and expand and save work on the static currentPlaylist, so a
 * load or setCurrentPlaylist must come first; cancel intents are acted on in onStartCommand.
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

public class Audio47063_PlaylistManager extends IntentService {
	
	private static final String PREFIX = "com.mivorio.dev391844.app389807.Audio47063.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev391844.app389807.Audio47063.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist;
	 * within this class it is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * changes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set by a cancel intent in onStartCommand; checked after a load finishes and before an expand
	 * starts building.
	 */
	private volatile boolean cancelled;
	private static final String ACTION = "com.mivorio.dev391844.app389807.Audio47063.PlaylistManager.action."; 
	private static final String ACTION_LOAD = ACTION + "LOAD"; 
	private static final String ACTION_EXPAND = ACTION + "EXPAND"; 
	private static final String ACTION_SAVE = ACTION + "SAVE"; 
	private static final String ACTION_CANCEL = ACTION + "CANCEL"; 
	private static final String EXTRA = "com.mivorio.dev391844.app389807.PlaylistManager.extra."; 
	private static final String EXTRA_FILENAME = EXTRA + "FILENAME"; 
	private static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID"; 
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS"; 
	private static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID"; 
	private static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID"; 
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID"; 
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA + "STATUS";
	
	private static final String BROADCAST = "com.mivorio.dev391844.app389807.Audio47063.PlaylistManager.broadcast."; 
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED"; 
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED"; 
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED"; 
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST + "ERROR";
	
	public Audio47063_PlaylistManager() {
		super(Audio47063_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent lacking
	 * this extra gets one day.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio47063_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader finished without cancel or failure and the file is
	 * young enough; otherwise returns null with the reason left in status (STALE, ERROR_LOADING or
	 * NOT_FOUND). A cancelled load leaves status at LOADING for onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
					// Check the age (if applicable)
					long age = now - playlistLoader.timestamp;
					// A timestamp in the future (negative age) also counts as stale. Example:
					// maxAgeMillis 86,400,000 with a timestamp two days before now gives age
					// 172,800,000, so status becomes STALE and null is returned.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						result = null;
					}
					else {
						result = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service hears of the playlist here, before onHandleIntent
						// checks for cancellation.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException nf) {
				// A missing file is reported as NOT_FOUND, apart from other I/O errors, which
				// become ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * Reads the persisted status, so callers without a service instance can see progress. A
	 * missing key gives UNKNOWN, and a stored name matching no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREFS_STATUS)) {
			String status = sharedPreferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		
		return result;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write. That case and an IOException
	 * both end as ERROR_SAVING with an error broadcast; success ends as SAVED with a broadcast
	 * naming the file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Save the status in preferences
		SharedPreferences settings = Audio47063_PlaylistManager.this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
        
	}

	/**
	 * Carries the current status name, so callers set the failing status first and receivers tell
	 * failures apart by it. Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Expansion counts as loading here, and also as saving in isSavingOrExpanding.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, and onHandleIntent runs only
		// after onCreate has set it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader keeps its state; otherwise a pending or running loader
		// is marked CANCELLED. An active builder is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// An empty or missing filename fails at once with ERROR_LOADING and an error
				// broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over a result: even a loaded playlist is dropped and
					// status becomes CANCELLED_LOADING. A builder left cancelled by an earlier
					// expand in this instance also counts.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful load replaces the shared playlist here.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else {
						// Broadcast that the playlist could not be loaded, with the current status
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status set by loadPlaylist, such as STALE or NOT_FOUND, tells
						// receivers why nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from whatever playlist the last load, expand or
				// setCurrentPlaylist left.
				final Playlist original = currentPlaylist;
				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistId = original.id;
					// Each resource id defaults to 0 when absent; the four arrays read from them
					// are passed together to addTracks.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the save flag set,
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = 
							!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
					}
					else if (original != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistBuilder = new Playlist.PlaylistBuilder(original.id, original.name);
							if (playlistBuilder != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] types = resources.getStringArray(trackTypesResId);
								playlistBuilder.description = original.description;
								playlistBuilder.author = original.author;
								playlistBuilder.imageUrl = original.imageUrl;
								playlistBuilder.copyright = original.copyright;
								playlist = playlistBuilder
										.addTracks(files, titles, descriptions, types)
										.build();
							}
						}
					}
					// Checked after building, so a cancel from onStartCommand during addTracks or
					// build discards the result.
					if ((playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						// Order on success: status EXPANDED, audio service notified, shared
						// playlist replaced and broadcast, then the optional save, which moves
						// status on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						// Broadcast the fact that the playlist was expanded successfully
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; savePlaylist sets SAVING again and treats a
				// null playlist as a failure.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so cancellation reaches a loader
		// or builder busy in onHandleIntent instead of waiting in the queue. The intent is still
		// passed to super and later reaches onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
