/*
 * An IntentService that loads, expands and saves playlists, handling one request intent at a time
 * on its worker thread. Each request moves a status value through setStatus, which also writes it
 * to shared preferences so the static getStatus helpers can read it from any ContextWrapper.
 * Results go out as local broadcasts carrying a filename, playlist id or status name. A loaded or
 * expanded playlist is kept in a static field, which later expand and save requests read. Cancel
 * requests arrive through onStartCommand on the main thread; they set the volatile cancelled flag
 * and mark the current loader or builder cancelled, and the worker checks these after it loads or
 * builds.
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

/**
 * Background service that loads, expands and saves playlists and reports
 * the results through local broadcasts.
 */
public class Audio47067_PlaylistManager extends IntentService {
	
	/**
	 * Prefix for the action and broadcast names; the extras use the separate EXTRA_PREFIX.
	 */
	private static final String PREFIX 
	= "com.mivorio.dev391844.app389807.Audio47067.PlaylistManager.";

	private static final String EXTRA_PREFIX 
	= "com.mivorio.dev391844.app389807.PlaylistManager.extra.";

	/**
	 * Name of the preferences file that holds KEY_STATUS.
	 */
	private static final String PREFS_NAME 
	= "com.mivorio.dev391844.app389807.Audio47067.PlaylistManager";

	private static final String KEY_STATUS 		= "STATUS";

	/**
	 * These fields are volatile because the worker thread writes them and onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * The builder and loader are replaced on each request and kept in fields so that the main
	 * thread can cancel them.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	// The playlist most recently loaded or expanded by this service.
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Audio47067_PlaylistManager() {
		super("Audio47067_PlaylistManager");
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created here, before any intent is handled, because every branch of onHandleIntent sends
		// broadcasts through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		
		// While saving, the loader wraps the playlist being written, so it is not touched here.
		// Otherwise a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((this.loader != null)&&(this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}			
		}

		// A pending or running build is cancelled whatever the status is.
		if ((expander != null)&&(expander.isPending()||expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			// Cancel is handled here rather than in onHandleIntent because onStartCommand runs at
			// once on the main thread, while queued intents wait for the current request to
			// finish. The flag is never cleared, so any later load in this instance also reports
			// cancellation.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) { this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; }
	    		if (this.expander != null) { expander.cancel(); }
				stopSelf();
			}
		}
		// The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the maximum age is one day; createLoadIntent passes 0,
				// which turns the age check off.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);

				// A null filename gives an error broadcast with no filename extra.
				if ((filename == null)||("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}				
				
				Playlist result = loadPlaylist(filename, maxAgeMilliSecs);

				// This is checked after loading because the main thread can cancel mid-load; a
				// playlist that loaded anyway is dropped.
				if (cancelled || (this.loader != null && this.loader.isCancelled())
						|| (expander != null && expander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;					
				}
				
				// A null result is broadcast as NOT_LOADED with the status loadPlaylist left. For
				// example, a file two days old under the default one-day limit is reported as
				// STALE.
				if (result != null) {
					
					if (result != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast so that receivers calling
						// getCurrentPlaylist see it.
						currentPlaylist = result;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);					
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				// Builds a new playlist from the current playlist's metadata plus tracks taken
				// from four string-array resources.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist result;
				
				Playlist source = currentPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				// The id is saved before building so that error broadcasts can still name the
				// source playlist.
				String savedPlaylistId = source.id;

				// Callers must pass all four ids. A missing one leaves 0, for which getStringArray
				// throws Resources.NotFoundException.
				int filesResourceId 		= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResourceId 	= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descsResourceId 		= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResourceId 		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String filename 		= intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; if the flag is set, savePlaylist then reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);						
					this.broadcastError(null, source.id);
					result = null;
				} else if (source != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder is kept in the field so that a cancel request can reach it
						// while addTracks and build run.
						this.expander
								= new Playlist.PlaylistBuilder(source.id, source.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descs = resources.getStringArray(descsResourceId);
							String[] types = resources.getStringArray(typesResourceId);
							
							this.expander.description = source.description;
							this.expander.copyright = source.copyright;
							this.expander.author = source.author;
							this.expander.imageUrl = source.imageUrl;
							
							result = this.expander.addTracks(files, titles, descs, types).build();
						} else {
							result = null;
						}
					} else {
						result = null;
					}
				} else {
					result = null;
				}
				
				// A build cancelled from the main thread is reported with the saved id, and its
				// result is discarded.
				if ((this.expander != null)&&(this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);						
					this.broadcastError(null, savedPlaylistId);
					return;
				}
				
				if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told about the new playlist before the broadcast goes out.
					AudioService.onPlaylistExpanded(result);
					
					if (result != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the source as the current one, so a later
						// save writes the expanded version.
						currentPlaylist = result;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(broadcastIntent);					
					}
					
					if (saveAfterExpanding) {
						savePlaylist(result, filename);						
					}									
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);						
					this.broadcastError(null, savedPlaylistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Writes whatever playlist is current, which may be null if nothing has been
				// loaded; savePlaylist then reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
		

	}
	
	
	/**
	 * Invalid arguments or an IOException end as ERROR_SAVING with an error broadcast; success
	 * sets SAVED and broadcasts the filename. The loader field is replaced by one that wraps the
	 * playlist, and onDestroy leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

        /* Set when the arguments are invalid or writing fails */
        boolean fail = false;

		if ((playlist == null)||(filename == null)||("".equals(filename))) {
            fail = true;
		} else {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException err) {
				err.printStackTrace();
                fail = true;
			}
		}

		if (fail) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	
	/**
	 * Returns null, with the status explaining why, if the file fails to load, is cancelled, is
	 * too old or is missing. Otherwise it builds the playlist and sets FRESH. With the default
	 * maximum of 86,400,000 ms, a file whose timestamp is 90,000,000 ms old gives an age above the
	 * limit, so the result is STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist result = null;

		this.loader  = new Playlist.PlaylistLoader();
		if (this.loader == null) { return null; }				
		
		try {
			// The time is read before loading, so load time is not counted in the age.
			long now = System.currentTimeMillis();
			
			loader.load(this, filename);
			
			if (loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
			// A cancelled load returns without changing the status; onHandleIntent then reports
			// CANCELLED_LOADING.
			if (loader.isCancelled()||loader.hasFailed()) { return null; }

			long age = now - loader.timestamp;

			if (maxAgeMilliSecs > 0) {
				// A negative age, meaning a timestamp later than now, is also treated as stale.
				if ((age < 0)||(age > maxAgeMilliSecs))    {
					setStatus(PlaylistStatus.STALE);
					
					return null;
				}
			}					

			result = loader.createPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);

			AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException err) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException err) {
			err.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	
	/**
	 * commit writes to disk synchronously, so getStatus called from another component reads the
	 * new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {		
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}	
		}
	}

	
	/**
	 * The status name is always included; the filename and playlist id are added only when they
	 * are not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
			if (filename != null) { broadcastIntent.putExtra(EXTRA_FILENAME, filename); }
			if (playlistId != null) { broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
			broadcastManager.sendBroadcast(broadcastIntent);
		}			

		/**
		 * Identifies the playlist in broadcasts. The playlist itself is available via
		 * {@link Audio47067_PlaylistManager#getCurrentPlaylist()}.
		 */
    	protected static final String 
    	EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
		
		/**
		 * Carries the status extra, plus the filename or playlist id when they are known.
		 */
		public static final String  ACTION_BROADCAST_ERROR 				= 
				PREFIX + "broadcast.ERROR";

		/**
		 * Carries only the playlist id of the expanded playlist.
		 */
		public static final String  ACTION_BROADCAST_PLAYLIST_EXPANDED 	= 
				PREFIX + "broadcast.PLAYLIST_EXPANDED";

		/**
		 * Broadcast when a playlist has been loaded.
		 */
		public static final String  ACTION_BROADCAST_PLAYLIST_LOADED 	= 
				PREFIX + "broadcast.PLAYLIST_LOADED";
		/**
		 * Broadcast when a playlist could not be loaded; the status extra tells why.
		 */
		public static final String  ACTION_BROADCAST_PLAYLIST_NOT_LOADED 	= 
				PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

		public static final String  ACTION_BROADCAST_PLAYLIST_SAVED 	= 
				PREFIX + "broadcast.PLAYLIST_SAVED";

		public static final String  ACTION_CANCEL 	= 
				PREFIX + "action.CANCEL";

    	public static final String ACTION_EXPAND  = 
    	PREFIX + "action.EXPAND";
    	
    	public static final String ACTION_LOAD  = 
    	PREFIX + "action.LOAD";

    	
    	public static final String  ACTION_SAVE = 
    	PREFIX + "action.SAVE";
    	
    	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
    	EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    	public static final String EXTRA_FILENAME  = 
        EXTRA_PREFIX + "FILENAME";
    	
    	public static final String EXTRA_FILES_RES_ID = 
    	EXTRA_PREFIX + "FILES_RES_ID";
    	
    	/**
    	 * A value of 0 or less disables the age check in loadPlaylist.
    	 */
    	public static final String EXTRA_MAX_AGE_MILLISECS = 
    	EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    	
    	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
    	EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    	
    	/**
    	 * Holds a PlaylistStatus constant name, suitable for PlaylistStatus.valueOf.
    	 */
    	public static final String EXTRA_STATUS = 
    	EXTRA_PREFIX + "STATUS";
    	
    	public static final String EXTRA_TITLES_RES_ID = 
    	EXTRA_PREFIX + "TITLES_RES_ID";
    	
    	public static final String EXTRA_TRACK_TYPES_RES_ID = 
    	EXTRA_PREFIX + "TRACK_TYPES_RES_ID";


	/**
	 * Builds an intent that loads the given playlist file regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A maximum age of 0 accepts the file however old it is.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio47067_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 *
	 * @return null if nothing has been loaded, otherwise the loaded or expanded playlist.
	 */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    
	public static String getPrefix() { return PREFIX; }


	/**
	 * Returns UNKNOWN when no status is stored. valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null) { return result; }
		if (!prefs.contains(KEY_STATUS)) { return result; }
		
		result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = Audio47067_PlaylistManager.getStatus(ctx);

		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = Audio47067_PlaylistManager.getStatus(ctx);

		// EXPANDING counts as loading here as well.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = Audio47067_PlaylistManager.getStatus(ctx);
	
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);		
	}
	
    /**
     * Lets other code replace the playlist that later expand and save requests will use.
     */
    static void setCurrentPlaylist(Playlist current) {
    	Audio47067_PlaylistManager.currentPlaylist = current;
    }


}
