/*
 * IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. Every step also persists a PlaylistStatus name into shared
 * preferences, so other components can query it through getStatus, isLoading, isSaving and
 * isExpanding. The loaded or expanded playlist is kept in the static currentPlaylist, and expand
 * and save both read it, so one of them or setCurrentPlaylist must run first. Cancel is handled in
 * onStartCommand on the main thread by flagging the in-flight loader or expander, while
 * onHandleIntent processes queued intents one at a time.
 */
package com.mivorio.dev391844.app389807;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio47015_PlaylistManager extends IntentService {
	
	/**
	 * The same prefix also names the shared preferences file that holds the status.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev391844.app389807.Audio47015.PlaylistManager";

    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";

	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    
	private static final String EXTRA_PREFIX = "com.mivorio.dev391844.app389807.PlaylistManager";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

	/**
	 * Preference key under which setStatus stores the status enum's name.
	 */
	private static final String PREF_KEY_ONGOING_OPERATION = "STATUS";
	
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These volatile fields are written by onStartCommand on the main thread and read by the
	 * worker thread that runs onHandleIntent.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio47015_PlaylistManager() {
		super("Audio47015_PlaylistManager");
	}

	/**
	 * Every action and broadcast name above begins with this prefix plus its trailing dot.
	 */
	public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so the file loads however old it is;
	 * without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio47015_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not an enum
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistSettings = context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if ((playlistSettings != null) && playlistSettings.contains(PREF_KEY_ONGOING_OPERATION)) {
			String value = playlistSettings.getString(PREF_KEY_ONGOING_OPERATION,
                    result.name());
			result = PlaylistStatus.valueOf(value);
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Load playlist from a persisted file.
	 * 
	 * @param filename Name of the playlist file.
	 * @param maxAgeInMillis The maximum age in millisecs the playlist is allowed to be.
	 * @return The playlist, if the playlist was able to be loaded, otherwise null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist result = null;

		// Kept in a field so that onStartCommand and onDestroy can mark it cancelled while it
		// runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of this
				// call.
				long systemTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = systemTime - playlistLoader.timestamp;
					// A max age of zero or less accepts any age; otherwise the age must lie
					// between 0 and the maximum, so a timestamp in the future counts as stale.
					// With a one-day maximum of 86,400,000 ms, a file saved 7,200,000 ms ago is
					// accepted.
					if ((maxAgeInMillis <= 0) || ((age >= 0) && (age <= maxAgeInMillis))) {
						result = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends its broadcast.
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed()) {
					// A cancelled load that did not fail matches neither branch, so the status
					// stays LOADING and null is returned; onHandleIntent then detects the
					// cancellation itself.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // Saves also run through playlistLoader, so the SAVING check keeps a running save from
        // being flagged as cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
        }
        
        super.onDestroy();
	}

	/**
	 * Save playlist to a persisted file.
	 * 
	 * @param playlist The playlist to save.
	 * @param filename The name of file to save playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to the error path at the
		// end.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier loader reference, so a later cancel reaches this save's loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				// Returning here keeps the success path from falling through to the error status
				// and broadcast.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid input or on an IOException; the filename sent with the error may be
		// null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Persist current status.
	 * 
	 * @param status Status to persist.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it. commit writes synchronously, so
		// getStatus in other components sees the new value as soon as this returns.
		this.status = status;
		SharedPreferences playlistSettings = getSharedPreferences(ACTION_PREFIX,
                Context.MODE_PRIVATE);
		if (playlistSettings != null) {
			SharedPreferences.Editor editor = playlistSettings.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_ONGOING_OPERATION, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the current status, so callers set the failing status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Perform actions.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so an empty filename moves
				// from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                
                Playlist result;
				if ((filename != null) && !"".equals(filename)) {
					result = loadPlaylist(filename, maxAgeInMillis);
					// Cancellation wins over any result: the service-wide flag, a cancelled
					// loader, or any cancelled expander still referenced by this instance.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) &&  playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (result != null) {
						if (result != null) {
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast, so receivers can
							// fetch it through getCurrentPlaylist.
							currentPlaylist = result;

							intentBroadcast.putExtra(EXTRA_FILENAME, filename);
							intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
							
							broadcaster.sendBroadcast(intentBroadcast);
						}
					}
					else {
						// The status persisted by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING, travels with this broadcast.
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						intentBroadcast.putExtra(EXTRA_STATUS, status.name());
						intentBroadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(intentBroadcast);
					}
				}
                else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local variable shadows the static field, which is why the new playlist is
				// later stored through the class name.
				Playlist currentPlaylist = Audio47015_PlaylistManager.getCurrentPlaylist();
				
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					Playlist result = null;
					// Each array id defaults to 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException if an extra is
					// missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is chained only when the extra is true and the filename is not empty;
					// a null filename passes this test and is rejected later by savePlaylist.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						result = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
					else {
						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									//	Copy properties from old playlist
									playlistExpander.copyright = currentPlaylist.copyright;
									playlistExpander.author = currentPlaylist.author;
									playlistExpander.description = currentPlaylist.description;
									playlistExpander.imageUrl = currentPlaylist.imageUrl;
									result = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
	                
					// Checked after the build because onStartCommand can cancel the expander while
					// it runs.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (result != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Order: AudioService is notified, the static playlist is replaced and
							// EXPANDED is broadcast, then the optional save sends its own SAVED or
							// error broadcast and moves the status on.
							AudioService.onPlaylistExpanded(result);
                            
							if (result != null) {
								Intent intentBroadcast = new Intent();
								intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								Audio47015_PlaylistManager.currentPlaylist = result;

								intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcaster.sendBroadcast(intentBroadcast);
							}

							if (saveAfterExpanding) {
								savePlaylist(result, filename);
                            }
						}
                        else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
                else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
            else if (ACTION_SAVE.equals(action)) {
				// Saves whatever is in the static current playlist, so a load, an expand or
				// setCurrentPlaylist must have set it first.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio47015_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
            else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Handled here rather than on the worker thread, so cancel takes effect at once on the
			// in-flight work instead of waiting behind it in the queue.
			if (ACTION_CANCEL.equals(action)) {
				// Nothing here resets this flag, so a later load handled by the same instance is
				// also reported as cancelled.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
