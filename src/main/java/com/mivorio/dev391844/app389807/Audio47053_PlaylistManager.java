/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * records each step as a PlaylistStatus both in memory and in private SharedPreferences, and
 * reports results through local broadcasts. Load reads a saved playlist through
 * Playlist.PlaylistLoader, rejects it when it is older than a maximum age, and makes it the static
 * current playlist. Expand rebuilds the current playlist from four string-array resources with
 * Playlist.PlaylistBuilder and can save the result straight after, while save writes the current
 * playlist to a file. A cancel intent is caught in onStartCommand on the main thread, where it
 * flags the loader and builder so the worker sees it, and onDestroy does the same. Other
 * components query progress through the static readStatus helpers, which read the stored status
 * even when the service is not running.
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

public class Audio47053_PlaylistManager extends IntentService {
	// Action prefix
	private static final String ACTION_PREFIX = "com.mivorio.dev391844.app389807.Audio47053.PlaylistManager"; 
	// Extra prefix
	private static final String EXTRA_PREFIX = "com.mivorio.dev391844.app389807.PlaylistManager";
	
	/**
	 * Key under which setStatus writes and readStatus reads the status name, in the preferences
	 * file named by ACTION_PREFIX.
	 */
	static final String STATUS_PREF_KEY = "STATUS";
	
	// Intent actions handled by this intent service
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	
	// Extras handled by this intent service
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";	
	private static final String EXTRA_TITLES_RES_ID =  EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =  EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =  EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILES_RES_ID =  EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	
	// Intent broadcast actions
	public static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";

	/**
	 * Static, so it is shared by every service instance and by callers of the accessors; each
	 * successful load or expansion broadcast replaces it, and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and write these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile Playlist.PlaylistLoader loader;
	
	public Audio47053_PlaylistManager() {
		super("Audio47053_PlaylistManager");
	}

	public static String getActionPrefix() {
		// Adds a trailing dot so callers get the prefix followed by ".", ready for an action
		// suffix.
		return ACTION_PREFIX + ".";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Get local broadcast manager
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the loader that savePlaylist created for writing,
		// so it is not marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {			
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((builder != null) && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// If loading a new playlist
			if (ACTION_LOAD.equals(action)) {

				// Status is set before the filename check, so a missing filename still ends as
				// ERROR_LOADING rather than a stale earlier status.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; buildLoadIntent always sends 0,
				// which loadPlaylist treats as no age limit.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && !filename.equals("")) {
					// After loading, a cancel seen on the flag, the loader or the builder wins
					// over any result: the status becomes CANCELLED_LOADING and control falls
					// through to the error broadcast below.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Check if loading or expanding was cancelled
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled()))
						setStatus(PlaylistStatus.CANCELLED_LOADING);
					else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
						return;
					}
					else {
						// Here loadPlaylist returned null without a cancel, so the broadcast
						// carries the status it set, such as STALE or NOT_FOUND.
						buildAndSendBroadcast(BROADCAST_PLAYLIST_NOT_LOADED, EXTRA_STATUS, status.name(), EXTRA_FILENAME, filename);
						return;
					}
				}
				else
					setStatus(PlaylistStatus.ERROR_LOADING);
				// Reached for a null or empty filename and for a cancelled load; a null filename
				// is left out of the broadcast by broadcastError.
				broadcastError(filename, null);
			}
			// If expanding the current playlist
			else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);				
				// Expansion works only on a playlist already loaded or set through
				// setCurrentPlaylist.
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					// Kept so the error broadcasts after building can still name the playlist.
					String playlistId = playlist.id;

					// Each ID defaults to 0 when absent; getStringArray throws
					// Resources.NotFoundException for any ID that does not name a string array.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs the flag set and a filename other than ""; a null filename passes this
					// test and savePlaylist then refuses it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						Resources resources = this.getResources();
						if (resources != null) {
							// Stored in the field before building so onStartCommand or onDestroy
							// can cancel it while addTracks and build run.
							builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (builder != null) {
								String[] files =
									resources.getStringArray(filesResId);
								String[] titles =
									resources.getStringArray(titlesResId);
								String[] descriptions =
									resources.getStringArray(descriptionsResId);
								String[] trackTypes =
									resources.getStringArray(trackTypesResId);
								builder.author = playlist.author;
								builder.imageUrl = playlist.imageUrl;
								builder.description = playlist.description;
								builder.copyright = playlist.copyright;
								expandedPlaylist =
									builder.addTracks(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					// A builder cancelled from the main thread overrides whatever result it
					// returned.
					if ((builder != null) && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast; broadcastPlaylistExpanded
						// also makes the expanded playlist the current one.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {

				// savePlaylist sets SAVING again itself and reports ERROR_SAVING when there is no
				// current playlist or the filename is null or empty.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			}
		}				
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If a cancel request, set cancelled to true and call stopSelf to destroy the intent
		// service when the current action completes.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// These writes run on the main thread while the worker may be mid-action; the
				// volatile fields make them visible to it.
				cancelled = true;			
				if (loader != null) 
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (builder != null)
					builder.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued by super; onHandleIntent has no branch for
		// ACTION_CANCEL, so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Extras come as key, value pairs in order, so ("K", "V") becomes one string extra; an odd
	 * count throws ArrayIndexOutOfBoundsException when reading the last key's value.
	 */
	private Intent buildIntent(String action, String... extras) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		return intent;
	}

	private void buildAndSendBroadcast(String action, String... extras) {
		broadcastManager.sendBroadcast(buildIntent(action, extras));
	}
	
	static Intent buildLoadIntent(Context context, String filename) {
		// Constructs an intent to be run in a service that will result in the playlist in the file
		// with the specified filename being loaded. Use registerReceiver
		// to register intent receivers for the following broadcasts: 
		//
		//		BROADCAST_PLAYLIST_LOADED
		//		BROADCAST_PLAYLIST_NOT_LOADED
		//		BROADCAST_ERROR
		//
		// to get notified of processing progress or error conditions. Neither BROADCAST_PLAYLIST_LOADED
		// nor BROADCAST_PLAYLIST_NOT_LOADED are guaranteed to be received.
		
		Intent intent =
			new Intent(
				ACTION_LOAD, null, context,
				Audio47053_PlaylistManager.class);
		// The filename is stored unchecked; null or empty makes onHandleIntent end with
		// ERROR_LOADING and an error broadcast.
		intent.putExtra(EXTRA_FILENAME, filename);
		// Maximum age of the saved playlist in milliseconds. If the saved playlist
		// is older than maxAgeMillisecs, it is treated as stale and not loaded.
		// A value of 0 or less disables this age check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs =
			wrapper.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		// Without the key the result stays UNKNOWN; a stored name must match a PlaylistStatus
		// constant, since valueOf throws IllegalArgumentException otherwise.
		if ((prefs != null) && prefs.contains(STATUS_PREF_KEY))
			status =
				PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY,
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING counts as loading too, so callers wait for the expansion after a load.
		return ((status == PlaylistStatus.LOADING)
			|| ((status == PlaylistStatus.EXPANDING)));
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return ((readStatus(wrapper) == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.SAVING)
			|| ((status == PlaylistStatus.EXPANDING)));
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent =
			buildIntent(BROADCAST_ERROR, EXTRA_STATUS,
				status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		Intent intent = buildIntent(BROADCAST_PLAYLIST_EXPANDED);
		if (expandedPlaylist != null) {
			// Side effect: the broadcast step also replaces the static current playlist.
			currentPlaylist = expandedPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = buildIntent(BROADCAST_PLAYLIST_LOADED);
		if (playlist != null) {
			// As with expansion, a loaded playlist becomes the current playlist here, before
			// listeners get the broadcast.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus status) {
		// Remember the status so it can be checked.
		this.status = status;
		// Store in shared preferences as well in case the service isn't running when status is requested
		SharedPreferences prefs =
			getSharedPreferences(ACTION_PREFIX,
				Context.MODE_PRIVATE);
		if (prefs != null) {			
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF_KEY, status.name());
				// commit writes synchronously on the worker thread, so the stored value is in
				// place before the next step of the action.
				editor.commit();
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Time is taken before loading, so the time spent in load is not counted in the
                // age.
                long millisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With maxAgeMillisecs 86,400,000 and a timestamp 90,000,000 ms before the
                    // start, the age exceeds the limit and the status is STALE; a timestamp in the
                    // future gives a negative age and is STALE as well.
                    long ageMillisecs = millisecs - loader.timestamp;
                    if ((maxAgeMillisecs > 0)
                            && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about a fresh playlist, never a stale or
                        // failed one.
                        AudioService.onPlaylistLoaded(playlist);                       
                    }
                }
                else if (loader.hasFailed()) {
                    // Reached only for a failed load that was not cancelled; a cancelled load
                    // keeps LOADING here and onHandleIntent turns it into CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass; in the
                // other order this branch could not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
	
	private void savePlaylist(Playlist playlist, String filename) {

		// Only save an existing playlist to a non-empty filename
		if ((playlist != null) && (filename != null) && !filename.equals(""))
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for writing, which is why onDestroy leaves it alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				buildAndSendBroadcast(BROADCAST_PLAYLIST_SAVED, EXTRA_FILENAME, filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Every failing path ends here: null playlist, null or empty filename, or an IOException
		// during the write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
