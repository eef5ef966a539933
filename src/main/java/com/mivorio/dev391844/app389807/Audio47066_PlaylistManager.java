/*
 * Runs playlist work one request at a time on an IntentService worker thread. LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the current playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, so the static isLoading, isSaving and
 * isExpanding queries can answer without a running instance. Results go out as local broadcasts
 * carrying the file name, playlist id or status. A successful load or expand replaces the static
 * current playlist that later EXPAND and SAVE requests work on, and CANCEL is handled on the main
 * thread so it can interrupt work already in progress.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio47066_PlaylistManager extends IntentService {

    /**
     * Active playlist
     */
    private static Playlist currentPlaylist;
    /**
     * Builder for the running or most recent EXPAND; it is volatile so onStartCommand and
     * onDestroy on the main thread can cancel it while the worker thread is using it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Loader for the running or most recent LOAD or SAVE, shared with the main thread in the same
     * way; onDestroy reads status to tell a saving loader from a loading one.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Last status passed to setStatus; broadcastError copies its name into the STATUS extra, so
     * callers set the status before broadcasting an error.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by a CANCEL intent on the main thread and read by the worker thread at its
     * cancellation checks.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate, so every broadcast below depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio47066_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio47066_PlaylistManager");
    }

    /**
     * Matches the start of each action and broadcast string used in this class.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev391844.app389807.Audio47066.PlaylistManager.";
    }

    /**
     * Counts EXPANDING as loading too; because it reads the persisted status, it also reflects a
     * status left behind by an instance that has already stopped.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as saving as well, since an expansion may end in a save when the request
     * asks for one.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an intent for this service that loads the given playlist file without an age limit.
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        Intent intent = new Intent("com.mivorio.dev391844.app389807.Audio47066.PlaylistManager.action.LOAD", null, context, Audio47066_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME", playlistFile);
        // A max age of 0 turns off the age check in loadPlaylist.
        intent.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads a playlist file, rejecting it when it is older than a positive maximum age
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Stored in the field before loading starts, so a CANCEL that arrives meanwhile can mark
        // this loader cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the age is measured from when the request started and
                // not from when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFile);
                // A failure is recorded as ERROR_LOADING; a cancellation returns null with LOADING
                // still set, and onHandleIntent reports it afterwards.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                // With maxAgeMilliSecs 86400000 and a file timestamp two hours old, age is 7200000
                // and the playlist is FRESH. A timestamp in the future gives a negative age and
                // STALE, unless the limit is 0 or below, which accepts any age.
                long age = now - loader.timestamp;
                if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                    // Age is within limit if any
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told before onHandleIntent makes the playlist current and
                    // broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // Too old
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so receivers of PLAYLIST_NOT_LOADED can tell
                // it apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null when the file is missing, failed, was cancelled or is stale; the status set above
        // says which.
        return playlist;
    }

    /**
     * Loads status string from shared preferences
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when nothing has been stored yet; a stored value must be a PlaylistStatus
        // name, or valueOf throws IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev391844.app389807.Audio47066.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * The current playlist is static, so it is shared by every instance of this service and
     * outlives any one of them within the process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that the next EXPAND or SAVE will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String savePlaylistFile) {
        // A null playlist, or a null or empty file name, skips the write and reports ERROR_SAVING
        // with an ERROR broadcast.
        if (playlist != null && savePlaylistFile != null && !"".equals(savePlaylistFile)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field while saving; onDestroy sees the SAVING status and does not mark
            // this loader cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, savePlaylistFile);
                    // SAVED is committed before PLAYLIST_SAVED is sent, so a receiver that calls
                    // isSaving sees the save as finished.
                    setStatus(PlaylistStatus.SAVED);

                    Intent result = new Intent();
                    result.setAction("com.mivorio.dev391844.app389807.Audio47066.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME", savePlaylistFile);
                    broadcastManager.sendBroadcast(result);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(savePlaylistFile, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(savePlaylistFile, null);
        }
    }

    /**
     * Saves status string to shared preferences
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds broadcastError, and the preference feeds the static status queries.
        this.status = status;
        SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev391844.app389807.Audio47066.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", status.name());
                // commit writes synchronously, so the status is stored before the caller sends a
                // broadcast that receivers may answer by reading it.
                spe.commit();
            }
        }
    }

    /**
     * File name and playlist id are added only when they are not null, so receivers must allow for
     * either extra to be absent.
     */
    private void broadcastError(String playlistFile, String playlistId) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev391844.app389807.Audio47066.PlaylistManager.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.STATUS", this.status.name());
        if (playlistFile != null) {
            result.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME", playlistFile);
        }
        if (playlistId != null) {
            result.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(result);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onHandleIntent only runs after onCreate, so the manager is always set before any
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading or expanding still in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // Only a loader that is not saving is stopped, so a save in progress when the service
            // is destroyed is not cut short.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // An expansion that is still pending or running is stopped the same way.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the cancel action as soon as it arrives, before queued intents are processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev391844.app389807.Audio47066.PlaylistManager.action.CANCEL".equals(action)) {

                // The flag is set first so the worker's next check sees the cancel even if no
                // loader or builder has been created yet.
                cancelled = true;
                if (loader != null) {
                    // For loading
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    // For expanding
                    expander.cancel();
                }
                // stopSelf() without a start id stops the whole service, so intents still queued
                // behind the running one are not handled.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued as usual; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev391844.app389807.Audio47066.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is committed before the file name is checked, so an empty request still
                // passes through LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFile = intent.getStringExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME");
                // An intent without this extra gets a one-day limit instead.
                final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (playlistFile == null || "".equals(playlistFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFile, maxAgeMilliSecs);

                    // A cancel from onStartCommand, a cancelled loader, or a cancelled builder
                    // left over from an expansion all turn the result into CANCELLED_LOADING, even
                    // when a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFile, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction("com.mivorio.dev391844.app389807.Audio47066.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast, so receivers of
                            // PLAYLIST_LOADED can fetch it through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            result.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME", playlistFile);
                            result.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(result);
                        }
                    } else {
                        Intent result = new Intent();
                        result.setAction("com.mivorio.dev391844.app389807.Audio47066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells receivers why nothing was loaded, such as NOT_FOUND, STALE
                        // or ERROR_LOADING set by loadPlaylist.
                        result.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.STATUS", this.status.name());
                        result.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME", playlistFile);
                        broadcastManager.sendBroadcast(result);
                    }
                }
            } else if ("com.mivorio.dev391844.app389807.Audio47066.PlaylistManager.action.EXPAND".equals(action)) {
                // While EXPANDING is stored, both isLoading and isSaving report true.
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the current playlist, so the expansion works on one playlist even if
                // setCurrentPlaylist is called meanwhile; its id is kept for the error broadcasts.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String currentPlaylistId = sourcePlaylist.id;

                    // Resource ids of four string arrays, later passed to addTracks in the order
                    // files, titles, descriptions, track types.
                    int filesResId = intent.getIntExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String savePlaylistFile = intent.getStringExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME");
                    // Saving needs this flag and a file name other than the empty string; a null
                    // name passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(savePlaylistFile) && intent.getBooleanExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist playlist = null;

                    // A CANCEL received before this point skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        // Expand
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder is stored in the field before the arrays are read, so a
                            // CANCEL can reach it while tracks are being added.
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);

                                // Copy metadata and add expanded tracks
                                expander.description = sourcePlaylist.description;
                                expander.copyright = sourcePlaylist.copyright;
                                expander.author = sourcePlaylist.author;
                                expander.imageUrl = sourcePlaylist.imageUrl;

                                // The built playlist keeps the source id, name and copied
                                // metadata, and the tracks added here come from the resource
                                // arrays.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during addTracks or build ends the request here with
                    // CANCELLED_EXPANDING, and any playlist built is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the expanded playlist before it becomes current
                        // and is broadcast.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction("com.mivorio.dev391844.app389807.Audio47066.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Once the expanded playlist is current, a later SAVE writes the
                            // expanded version.
                            currentPlaylist = playlist;
                            result.putExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(result);
                        }

                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread, moves the status through
                            // SAVING to SAVED or ERROR_SAVING, and sends its own broadcast.
                            savePlaylist(playlist, savePlaylistFile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev391844.app389807.Audio47066.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here and again inside savePlaylist; the playlist saved is whatever
                // is current at this moment.
                setStatus(PlaylistStatus.SAVING);
                final String savePlaylistFile = intent.getStringExtra("com.mivorio.dev391844.app389807.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, savePlaylistFile);
            } else if ("com.mivorio.dev391844.app389807.Audio47066.PlaylistManager.action.CANCEL".equals(action)) {
                // Already performed in onStartCommand
            }
        }
    }
}
