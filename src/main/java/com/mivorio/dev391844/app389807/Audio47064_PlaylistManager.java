/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the current playlist in a static field that other classes reach through
 * getLoadedPlaylist and setLoadedPlaylist. Each step records a PlaylistStatus in a volatile field
 * and also in private SharedPreferences under "STATUS", which the static readStatus helpers read
 * back. Outcomes go out as local broadcasts: loaded, not loaded, expanded, saved, or an error
 * broadcast carrying the status name. EXPAND and SAVE both start from the loaded playlist, so a
 * LOAD or setLoadedPlaylist must come first. A CANCEL request is acted on in onStartCommand on the
 * main thread, so it reaches a job that is already running.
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
 * This is an IntentService that handles playlist loading, expanding and saving. We'll use the ordinary
 * IntentService's queueing mechanism
 */
public class Audio47064_PlaylistManager extends IntentService {

    /**
     * Set in onCreate, which Android runs before any command is handled; every broadcast in this
     * class is sent through it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static so the playlist outlives this service instance, which is destroyed once its queue
     * empties; LOAD and EXPAND replace it, and SAVE writes it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because it is assigned on the worker thread during EXPAND and read on the main
     * thread by onStartCommand and onDestroy to cancel it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Holds the loader from the latest load or save, since savePlaylist reuses this field; it is
     * volatile for the same cross-thread reason as playlistExpander.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Mirrors the last value passed to setStatus; broadcastError reads it, and onDestroy reads it
     * to avoid cancelling a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only on a CANCEL request in onStartCommand; the LOAD and EXPAND branches check it.
     */
    private volatile boolean cancelled;

    public Audio47064_PlaylistManager() {
        super("Audio47064_PlaylistManager");
    }

    /**
     * Matches the start of the action and broadcast names used here, but not the extra keys, which
     * begin with "com.mivorio.dev391844.app389807.PlaylistManager.extra.".
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev391844.app389807.Audio47064.PlaylistManager.";
    }

    /**
     * Sets the max age to 0, which loadPlaylist treats as no age limit; an intent without this
     * extra would get the one-day default instead.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev391844.app389807.Audio47064.PlaylistManager.action.LOAD", null,
                context, Audio47064_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Reads back what setStatus committed, returning UNKNOWN when nothing has been stored yet;
     * Enum.valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev391844.app389807.Audio47064.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here because an EXPAND request can end in a save when SAVE_AFTER_EXPANDING
     * is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so the flags below reach a
        // load or expand in progress on the worker thread. The CANCEL intent is still passed to
        // super and queued, and its onHandleIntent branch does nothing.
        if ((intent != null)
                && ("com.mivorio.dev391844.app389807.Audio47064.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            // Request to cancel load/expand/save
            cancelled = true;
            // Notify the loader that we want to cancel
            if (null != playlistLoader) {
                // The loader is cancelled by setting its state field, whereas the expander is
                // cancelled through its cancel() method.
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            // Notify the expander that we want to cancel
            if (null != playlistExpander) {
                playlistExpander.cancel();
            }
            // Stop the service as soon as we can
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * When destroyed, cancel any load or expand that is still running
     */
    @Override
    public void onDestroy() {
        // During a save, playlistLoader holds the saving loader (savePlaylist assigns it), so it
        // is left alone here. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if ((null != playlistLoader)
                    && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        } else {
            // Don't cancel while saving
        }
        if ((null != playlistExpander)
                && (playlistExpander.isPending()
                    || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle incoming requests to this service of the following form:
     * <ul>
     *     <li>load a playlist from a file</li>
     *     <li>expand the loaded playlist with the tracks from the given resource arrays</li>
     *     <li>save the loaded playlist to a file</li>
     *     <li>cancel (handled in onStartCommand)</li>
     * </ul>
     * @param intent the Intent to handle
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev391844.app389807.Audio47064.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME");
                Playlist playlist = null;
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                // A null or empty filename never reaches loadPlaylist; broadcastError drops the
                // FILENAME extra when the filename is null.
                if ((null == filename) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked only after loadPlaylist returns, from three sources:
                    // the service flag, the loader's state and the expander's state. A loader that
                    // was cancelled without failing leaves the status at LOADING and returns null,
                    // so it ends here with CANCELLED_LOADING.
                    if (!cancelled
                            && ((null == playlistLoader) || !playlistLoader.isCancelled())
                            && ((null == playlistExpander) || !playlistExpander.isCancelled())) {
                        // A null playlist here means loadPlaylist set STALE, NOT_FOUND or
                        // ERROR_LOADING, and the NOT_LOADED broadcast passes that status name on.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev391844.app389807.Audio47064.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast goes out, so a
                                // receiver calling getLoadedPlaylist sees it; the status stays
                                // FRESH as set in loadPlaylist.
                                setLoadedPlaylist(playlist);
                                broadcastIntent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev391844.app389807.Audio47064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("com.mivorio.dev391844.app389807.Audio47064.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever is currently loaded; with nothing loaded the request ends at
                // once with ERROR_EXPANDING.
                Playlist playlist = loadedPlaylist;
                if (null == playlist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlist_id = playlist.id;
                    Playlist expanded = null;
                    // These four resource ids default to 0 when the extra is absent; they name
                    // parallel string arrays of files, titles, descriptions and track types.
                    final int files_res = intent.getIntExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titles_res = intent.getIntExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptions_res = intent.getIntExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int track_types_res = intent.getIntExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME");
                    // Only an empty filename disables saving. A null filename passes this test,
                    // and if the extra asks for a save, savePlaylist then rejects the null and
                    // reports ERROR_SAVING.
                    boolean save_after = !"".equals(filename)
                                            && intent.getBooleanExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        Resources resources = getResources();
                        if (null != resources) {
                            // The builder receives the id and name here and the remaining metadata
                            // below, so the expanded playlist keeps the loaded one's details with
                            // the tracks added.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (null != playlistExpander) {
                                String[] files = resources.getStringArray(files_res);
                                String[] titles = resources.getStringArray(titles_res);
                                String[] descriptions = resources.getStringArray(descriptions_res);
                                String[] track_types = resources.getStringArray(track_types_res);

                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.copyright = playlist.copyright;
                                playlistExpander.description = playlist.description;
                                expanded = playlistExpander
                                        .addTracks(files, titles, descriptions, track_types)
                                        .build();
                            }
                        }
                    }
                    // expanded stays null when getResources returned null or the request was
                    // cancelled before building, and that case ends with ERROR_EXPANDING.
                    if ((null == playlistExpander) || !playlistExpander.isCancelled()) {
                        if (null != expanded) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Tell the audio service about the playlist
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                // Broadcast that we're done so that any running activity can pick it up
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev391844.app389807.Audio47064.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setLoadedPlaylist(expanded);
                                broadcastIntent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // Save if requested
                            if (save_after) {
                                // savePlaylist moves the status through SAVING to SAVED or
                                // ERROR_SAVING, so after an expand with save the stored status is
                                // no longer EXPANDED.
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist_id);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                }
            } else if ("com.mivorio.dev391844.app389807.Audio47064.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME");

                // A null loadedPlaylist or a null or empty filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev391844.app389807.Audio47064.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Load a playlist from the given file
     * @param filename The file to load from
     * @param maxAgeMillisecs The maximum age of the playlist, or 0 for no limit
     * @return The loaded playlist, or null if it couldn't be loaded or was too old
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // The age check compares the time taken before load() with the loader's timestamp. A
        // maxAgeMillisecs of 0 or less accepts any age, and a negative age, meaning a timestamp
        // after now, counts as stale. For example, with the one-day limit of 86,400,000 ms and a
        // file saved two days ago, age is 172,800,000 ms, so the status becomes STALE and null is
        // returned. A cancel that does not fail leaves the status unchanged and returns null.
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (null != playlistLoader) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                    long age = now - playlistLoader.timestamp;
                    if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
                        // AudioService hears about the playlist here, before onHandleIntent checks
                        // for cancellation.
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save the playlist to the given file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((null == playlist) || (null == filename) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader with a saving loader while the status is SAVING is what
            // keeps onDestroy from cancelling this write.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (null != playlistLoader) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev391844.app389807.Audio47064.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Store the current status of this service in SharedPreferences
     * @param status The status to set
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it. commit() writes synchronously,
        // so readStatus called elsewhere sees the new value once this returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev391844.app389807.Audio47064.PlaylistManager",
                MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports whatever status was last set, so callers call setStatus before this; the filename
     * and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev391844.app389807.Audio47064.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_id != null) {
            intent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        broadcaster.sendBroadcast(intent);
    }


}
