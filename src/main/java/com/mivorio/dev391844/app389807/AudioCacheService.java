/*
 * Keeps an in-memory map of cached audio entries for one named cache file at a time and
 * coordinates the helper services that download, save, load and update those entries. Public
 * methods and start-command actions change the current AudioCacheMap and send intents to
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Their replies arrive as
 * local broadcasts handled by four inner receivers, which update the map and re-announce results
 * as AudioCache broadcasts. Maps pass between components through the static registry read by
 * getCacheMap, while savingFile and loadingFile hold the single save and load in flight until the
 * matching reply clears them. A counter of active downloads keeps the service in the foreground
 * and triggers a save when it falls to zero. onCreate must run before the other methods, since it
 * sets up the broadcast manager, notification channel, default map and receivers they use.
 */
package com.mivorio.dev391844.app389807;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev391844.app389807.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheInfoTask {
    /**
     * Map for currentFile. It is null before onCreate and after onDestroy; the public query and
     * setter methods fall back to an empty result or do nothing while it is null.
     */
    AudioCacheMap cacheMap;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Registry of maps keyed by cache file name, shared by every instance and reachable from other
     * components through getCacheMap. It stays null until the first putCacheMap with a non-empty
     * name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Wall-clock stamps compared by hasUnsavedChanges: the change stamp moves on each status
     * change and after a load, the save stamp only when the saver confirms the file it was asked
     * to save.
     */
    private long lastChangeTime, lastSaveTime;
    private StatusListener externalListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads currently holding the foreground notification; raised in startDownload and lowered
     * by onDownloadFinished, which clamps it at zero.
     */
    private int activeDownloads;
    /**
     * URLs started here or reported as downloading, used to decide whether a finish, cancel or
     * error reply should lower activeDownloads. Set back to null when it empties.
     */
    private Set<String> pendingDownloads;
    /**
     * currentFile names the file cacheMap belongs to; savingFile and loadingFile hold the file
     * with a save or load in flight and are empty when none is. queuedFile, when set, is loaded
     * once the pending save reports back.
     */
    private String currentFile = "", savingFile, loadingFile, queuedFile = "";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Turns the map's per-entry delete results into DELETED or ERROR broadcasts keyed by the
     * entry.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Each status change stamps lastChangeTime, so hasUnsavedChanges turns true and the next
     * saveIfChanged writes the map, then announces the new state by its enum name.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String file, CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev391844.app389807.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev391844.app389807.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev391844.app389807.extra.FILE", file);
            localBroadcastManager.sendBroadcast(intent);

            if (externalListener != null) {
                externalListener.onStatusChanged(file, status);
            }
        }
    };

    /**
     * Ignores null or empty names. A non-null map replaces any entry under the name and a null map
     * removes it; for example putCacheMap("a", null) makes getCacheMap("a") return null.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            // The registry is built on the first store, so getCacheMap returns null until then.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been stored, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps != null) {
                cacheMap = cacheMaps.get(filename);
            }
        }
        return cacheMap;
    }

    /**
     * Writes the current map back to currentFile only when a status change came after the last
     * confirmed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveMap(currentFile, cacheMap);
        }
    }

    /**
     * Records in the private preferences named after this class that the file could not be found;
     * preload reads the same "notfound_" key and skips the file while the flag is set.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    // apply queues the write to disk instead of blocking the caller.
                    edit.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the file name, where getCacheMap can reach it, then starts
     * AudioCacheSaver with that name. A second request for the file already being saved is dropped
     * until the saver's SAVED, CANCELLED or ERROR reply clears savingFile.
     */
    private void saveMap(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMap != null) {
                if (!filename.equals(savingFile)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    putCacheMap(filename, cacheMap);
                    intent.putExtra("com.mivorio.dev391844.app389807.extra.FILENAME", filename);
                    savingFile = filename;
                    // Started as a foreground service, so it can be launched even when the app is
                    // in the background on newer platform versions.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Makes filename the current file. With no map registered under it, a fresh map with this
     * service's listeners replaces the current one, is registered, and a load is started;
     * otherwise the registered map is rewired to this service's listeners, optionally absorbs the
     * entries of the map being replaced, and becomes current.
     */
    private void setCurrent(String filename, boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        AudioCacheMap current = cacheMap;
        if (current == null) {
            current = this.cacheMap = new AudioCacheMap(deleteListener);
            current.statusListener = statusListener;
            putCacheMap(filename, this.cacheMap);
            // The load runs asynchronously; its LOADED reply calls setCurrent again with merge, so
            // whatever map is registered under the name by then becomes current, with this
            // placeholder's entries merged into it if the two differ.
            loadFile(filename);
        } else {
            current.deleteListener = deleteListener;
            current.statusListener = statusListener;
            if (merge) {
                if ((cacheMap != null) && (this.cacheMap != null)) {
                    if (cacheMap != this.cacheMap) {
                        // Merging goes from the outgoing map into the registered one, so entries
                        // recorded before the switch survive in the map that becomes current.
                        cacheMap.mergeFrom(this.cacheMap);
                    }
                }
            }
            this.cacheMap = cacheMap;
        }
        // Set last so that the LOADED handler's comparison with currentFile matches the file just
        // requested.
        currentFile = filename;
    }

    /**
     * Strictly greater, so both stamps at zero mean no changes. Example: change at 1000 and save
     * confirmed at 1500 gives false; a further change at 1600 gives true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Handles a MERGE_AND_DELETE load started by preload. It returns false, and does nothing, when
     * the name is empty, equals currentFile or has no registered map; otherwise the loaded map
     * absorbs the current map's entries, becomes current under currentFile, and the other file is
     * deleted and forgotten.
     */
    private boolean mergeAndDelete(String filename) {
        boolean backgroundDelete = (filename != null) && (filename.length() > 0);
        if (backgroundDelete) {
            // Merging the current file into itself would delete the file being used, so that case
            // is refused.
            backgroundDelete = !filename.equals(currentFile);
        }
        if (backgroundDelete) {
            AudioCacheMap cacheMap = getCacheMap(filename);
            if (cacheMap == null) {
                backgroundDelete = false;
            } else {
                if (cacheMap != null) {
                    cacheMap.deleteListener = deleteListener;
                    cacheMap.statusListener = statusListener;
                    if (cacheMap != this.cacheMap) {
                        if (this.cacheMap != null) {
                            cacheMap.mergeFrom(this.cacheMap);
                        }
                    }
                    this.cacheMap = cacheMap;
                    // Registered under currentFile rather than filename, so the merged entries are
                    // saved into the current file from then on.
                    putCacheMap(currentFile, this.cacheMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the cache file is stored.
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    // Deletion runs in the background; its result is broadcast with a null key
                    // because it concerns a whole cache file, not an entry.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                broadcastDeleted(null, path);
                            } else {
                                broadcastError(null, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                // Marked not found whether or not the file existed, so preload will not request
                // the same file again. Example: with currentFile "a", preload("b") merges b's
                // entries into a's map, deletes b and sets "notfound_b".
                markNotFound(this, filename);
                if ((filename != null) && (filename.length() > 0)) {
                    if (cacheMaps != null) {
                        // Dropping the registry entry keeps a later setCurrent for this name from
                        // reusing the merged map.
                        cacheMaps.remove(filename);
                    }
                }
            }
        }
        return backgroundDelete;
    }

    /**
     * Built once and reused, so progress updates change the same notification; the "audio_cache"
     * channel it names is created in onCreate on Android O and later. Only alerting once keeps
     * each progress update silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * The set is dropped when it empties, so isPending short-circuits on null.
     */
    private void removePending(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Balances one increment from startDownload. When the count reaches zero the map is saved if
     * changed and the foreground notification is removed; clamping keeps extra finish calls from
     * driving the counter negative. Example: with two downloads, the first finish leaves 1 and
     * keeps the notification, the second saves and stops.
     */
    private void onDownloadFinished() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    private void saveCache(String filename) {
        saveMap(filename, cacheMap);
    }

    /**
     * Keeps the text after the last '/' or, if there is none, after the last '\\'; null becomes
     * "". Examples: "/x/y/song.mp3" gives "song.mp3", "a\\b.mp3" gives "b.mp3", "song" stays
     * "song".
     */
    private static String fileNameOf(String path) {
        String file = path;
        if (file == null) {
            file = "";
        } else {
            int sep = file.lastIndexOf('/');
            if (sep < 0) {
                sep = file.lastIndexOf('\\');
            }
            if (sep >= 0) {
                file = file.substring(sep + 1);
            }
        }

        return file;
    }

    /**
     * Backed by a set, so adding the same URL twice keeps one entry.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * For a download that belongs to a cache file other than the current one, asks
     * AudioCacheUpdater to record it in that file. All three values must be non-empty, or nothing
     * is sent; the reply comes back as an AudioCacheUpdater broadcast.
     */
    private void requestSetDownloaded(String filename, String key, String path, Intent downloadIntent) {
        if ((filename != null) && !filename.isEmpty() && (key != null) && !key.isEmpty() && (path != null) && !path.isEmpty()) {
            Intent intent = new Intent("com.mivorio.dev391844.app389807.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (downloadIntent != null) {
                // Copies the downloader broadcast's extras first, so autoplay details travel
                // along, then the three explicit extras below override any of the same name.
                intent.putExtras(downloadIntent.getExtras());
            }
            intent.putExtra("com.mivorio.dev391844.app389807.extra.AUDIO_CACHE_FILENAME", filename);
            intent.putExtra("com.mivorio.dev391844.app389807.extra.KEY", key);
            intent.putExtra("com.mivorio.dev391844.app389807.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Generic error with an empty FILE and no message, used when no specific text is available.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev391844.app389807.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev391844.app389807.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader for the file unless the same file is already loading. loadingFile is
     * cleared again by the loader receiver on a LOADED reply for the current file, or on a
     * CANCELLED, FILE_NOT_FOUND or ERROR reply for a non-background load.
     */
    void loadFile(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev391844.app389807.extra.FILENAME", filename);
                loadingFile = filename;

                startService(intent);

                // A load requested directly satisfies a queued request for the same file.
                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Passes progress for the entry to the current map; does nothing when there is no map.
     */
    public void setProgress(String key, int percent) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, percent);
        }
    }

    public void setState(String key, CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    /**
     * Announces a finished download with its source URL and destination path.
     */
    void broadcastDownloaded(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev391844.app389807.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev391844.app389807.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev391844.app389807.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    public void setFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    /**
     * Returns true when the URL is already pending, was served from the cache, or a download was
     * started. The foreground notification and counter are raised before the checks, so every path
     * that starts no download calls onDownloadFinished to balance them.
     */
    public boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A pending URL returns true at once without touching the counter or the notification.
        boolean result = isPending(url);
        if (!result) {
            final Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            ++activeDownloads;
            startForeground(R.id.audio_download_notification, notification);

            if ((cacheMap != null) && (url != null) && (url.length() > 0)) {
                // With overwrite set, the cache lookup is skipped and a fresh download is
                // attempted.
                boolean cached = !overwrite;
                if (cached) {
                    cached = cacheMap.isCached(url);
                }
                if (cached) {
                    String path = cacheMap.getPath(url);
                    File file = new File(path);
                    // An entry whose file has vanished falls through to a new download instead of
                    // being reported as cached.
                    if (file.exists()) {
                        cacheMap.setState(url, CacheState.READY);

                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev391844.app389807.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev391844.app389807.extra.FROM_URI", url);
                        intent.putExtra("com.mivorio.dev391844.app389807.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(intent);
                        if (autoplay && (autoplayIntent != null)) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                        // The cache hit needs no download, so the counter raised above is lowered
                        // right away.
                        onDownloadFinished();

                        result = true;
                    }
                }

                // Without a connection nothing is queued, result stays false and the counter is
                // lowered below.
                if (!result && NetworkUtils.isConnected()) {
                    cacheMap.setState(url, CacheState.QUEUED);

                    File folder = new File(cacheMap.getCacheDir());
                    // Creates the cache directory if needed; the return value is not checked.
                    folder.mkdirs();
                    String path = cacheMap.getTempPath(url);
                    // The temporary path becomes the entry's path before the downloader starts, so
                    // the TO_PATH sent next is that temp path.
                    cacheMap.setPath(url, path);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev391844.app389807.extra.FROM_URI", url);
                    intent.putExtra("com.mivorio.dev391844.app389807.extra.TO_PATH", cacheMap.getPath(url));
                    intent.putExtra("com.mivorio.dev391844.app389807.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev391844.app389807.extra.AUTOPLAY", autoplay);
                    // Tags the download with its cache file so later replies can tell whether they
                    // concern the current map.
                    intent.putExtra("com.mivorio.dev391844.app389807.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.mivorio.dev391844.app389807.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.mivorio.dev391844.app389807.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader is always told not to overwrite, whatever the caller passed.
                    intent.putExtra("com.mivorio.dev391844.app389807.extra.OVERWRITE", false);

                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev391844.app389807.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    startService(intent);

                    // Marking the URL pending makes a repeated call return early until a reply
                    // removes it.
                    addPending(url);
                    result = true;
                }
            }
            if (!result) {
                onDownloadFinished();
            }
        }

        return result;
    }

    /**
     * Announces a deleted entry or cache file; key is null for a whole file.
     */
    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev391844.app389807.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev391844.app389807.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev391844.app389807.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks AudioCacheLoader to load another cache file for merging into the current one; the
     * loader receiver passes the reply to mergeAndDelete. Files flagged as not found and the
     * current file are skipped.
     */
    public void preload(String saveFile) {
        if (saveFile.length() > 0) {
            boolean attempted = false;
            if (saveFile.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (prefs != null) {
                    attempted = prefs.getBoolean("notfound_" + saveFile, false);
                }
            }
            if (!attempted) {
                if (!saveFile.equals(currentFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev391844.app389807.extra.FILENAME", saveFile);
                    intent.putExtra("com.mivorio.dev391844.app389807.extra.MERGE_AND_DELETE", true);

                    startService(intent);
                }
            }
        }
    }

    /**
     * Error broadcast carrying a message and the key or file it concerns.
     */
    void broadcastError(String key, String error) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev391844.app389807.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev391844.app389807.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.mivorio.dev391844.app389807.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Switches to another cache file. Same file with a map: nothing. Different file while one is
     * named: the old map is registered and saved, then the switch runs without merge. No current
     * name yet, as after onCreate: merge is requested, which takes effect only if a map is already
     * registered under the new name. No map at all: load without merge.
     */
    public void setCurrentFile(String saveFile) {
        if (saveFile.length() > 0) {
            boolean load = true;
            boolean merge = false;
            if (cacheMap != null) {
                if (saveFile.equals(currentFile)) {
                    load = false;
                } else if ((currentFile != null) && (currentFile.length() > 0)) {
                    putCacheMap(currentFile, cacheMap);
                    saveCache(currentFile);
                } else {
                    merge = true;
                }
            }
            if (load) {
                setCurrent(saveFile, merge);
            }
        }
    }

    /**
     * False for a null key or when nothing is pending.
     */
    boolean isPending(final String key) {
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    /**
     * Plain download: uses the cache if possible, without autoplay.
     */
    public boolean download(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Sends a cancel to FileDownloader only for entries that are queued or downloading; the
     * outcome arrives later as a CANCELLED broadcast.
     */
    public void cancelDownload(String url) {
        if (cacheMap != null) {
            if ((url != null) && (url.length() > 0)) {
                CacheState state = cacheMap.getState(url);
                if ((state == CacheState.QUEUED) || (state == CacheState.DOWNLOADING)) {
                    Intent intent = new Intent("com.mivorio.dev391844.app389807.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev391844.app389807.extra.FROM_URI", url);
                    intent.putExtra("com.mivorio.dev391844.app389807.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev391844.app389807.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true whenever the map reports the URL as cached and a connection exists, even if the
     * path is empty (nothing changes then) or the file is already gone. An existing file is
     * deleted in the background and the entry is reset only on success; a missing file resets the
     * entry at once.
     */
    public boolean deleteCachedFile(String url) {
        boolean result = false;
        if (cacheMap != null) {
            if ((url != null) && (url.length() > 0)) {
                if (NetworkUtils.isConnected()) {
                    if (cacheMap.isCached(url)) {
                        final String path = cacheMap.getPath(url);
                        boolean delete = (path != null) && (path.length() > 0);
                        if (delete) {
                            final File file = new File(path);
                            delete = file.exists();
                            if (delete) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                        if (success) {
                                            // Clearing the flag and setting READY mirrors the
                                            // immediate reset used when the file is already
                                            // missing.
                                            cacheMap.setFlag(url, false);
                                            cacheMap.setState(url, CacheState.READY);
                                            broadcastDeleted(url, path);
                                        } else {
                                            broadcastError(url, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(path);
                            } else {
                                cacheMap.setFlag(url, false);
                                cacheMap.setState(url, CacheState.READY);
                            }
                        }
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Without a map, callers get CacheItem.empty() instead of null.
     */
    public CacheItem getItem(String url) {
        CacheItem item;
        if (cacheMap != null) {
            item = cacheMap.getItem(url);
        } else {
            item = CacheItem.empty();
        }

        return item;
    }

    /**
     * False when there is no map.
     */
    public boolean isTracked(String url) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isTracked(url);
        }

        return result;
    }

    /**
     * False when there is no map.
     */
    public boolean isCached(String url) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(url);
        }
        return result;
    }

    /**
     * Empty string when there is no map.
     */
    public String getPath(String key) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getPath(key);
        }
        return path;
    }

    /**
     * Joined by plain concatenation, so any separator must come from getCacheDir's value or from
     * fileName; empty when there is no map.
     */
    public String getCacheFilePath(String fileName) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getCacheDir() + fileName;
        }
        return path;
    }

    /**
     * Announces that a cache file has been loaded or merged into the current map.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev391844.app389807.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev391844.app389807.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces that a save or load of the named file was cancelled.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev391844.app389807.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev391844.app389807.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Each bind hands out a new binder wrapping this service.
     */
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // The broadcast manager is set first because the listeners and receivers set up below send
        // through it.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist from Android O on; without this one the notifications built with
        // "audio_cache" would not show there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Starts with a fresh unnamed map so downloads work before setCurrentFile is called.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered once and cleared in onDestroy, so a repeat of this setup
        // does not register twice.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev391844.app389807.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev391844.app389807.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev391844.app389807.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev391844.app389807.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev391844.app389807.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev391844.app389807.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev391844.app389807.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev391844.app389807.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starting with an empty name means no save counts as in flight.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev391844.app389807.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev391844.app389807.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev391844.app389807.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev391844.app389807.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Starting with an empty name means no load counts as in flight.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev391844.app389807.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev391844.app389807.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev391844.app389807.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no reply touches the map after it is released below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saved before the map is released, since saveMap needs both cacheMap and currentFile.
        saveIfChanged();

        if (cacheMap != null) {
            // The map may stay in the static registry, so its listeners are detached to stop it
            // calling into this service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only defers to the platform; nothing is freed here.
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action: SAVE_CACHE and LOAD_CACHE fall back to currentFile when
     * no name is given, SET_ITEM is ignored, DOWNLOAD and DELETE pass their extras on; unknown
     * actions do nothing.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        boolean saveCache = action.equals("com.mivorio.dev391844.app389807.AudioCache.action.SAVE_CACHE");
        if (saveCache) {
            String filename = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            final boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev391844.app389807.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save always runs; with it, only when there are unsaved
            // changes. Example: flag set, change at 1000, save at 1500 means no save.
            boolean isChanged = (!onlyIfChanged) || hasUnsavedChanges();

            if (isChanged) {
                saveCache(filename);
            }
        } else {
            boolean loadCache = action.equals("com.mivorio.dev391844.app389807.AudioCache.action.LOAD_CACHE");
            if (loadCache) {
                String filename = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.FILENAME");
                if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                    filename = currentFile;
                }
                loadFile(filename);
            } else {
                boolean setItem = action.equals("com.mivorio.dev391844.app389807.AudioCache.action.SET_ITEM");
                if (setItem) {
                    // ignored
                } else {
                    boolean download = action.equals("com.mivorio.dev391844.app389807.AudioCache.action.DOWNLOAD");
                    if (download) {
                        final String url = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.FROM_URI");
                        final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev391844.app389807.extra.OVERWRITE", false);
                        final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev391844.app389807.extra.AUTOPLAY", false);
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev391844.app389807.extra.AUTOPLAY_INTENT");
                        startDownload(url, overwrite, autoplay, autoplayIntent);
                    } else {
                        boolean delete = action.equals("com.mivorio.dev391844.app389807.AudioCache.action.DELETE");
                        if (delete) {
                            String url = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.FROM_URI");
                            deleteCachedFile(url);
                        }
                    }
                }
            }
        }
        // The platform does not recreate the service after killing it unless new start requests
        // are waiting.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only defers to the platform.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind for later binds.
        return true;
    }

    /**
     * Applies FileDownloader replies to the current map. A reply counts as ours when its key is
     * non-empty and it is tagged with the current file or its key is tracked in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.AUDIO_CACHE_FILENAME");
            // Compared with currentFile at delivery time, so replies for a file that was switched
            // away from are treated as belonging elsewhere.
            boolean currentMap = (filename != null) && filename.equals(currentFile);
            if ("com.mivorio.dev391844.app389807.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.FROM_URI");
                boolean ours = (key != null) && (key.length() > 0) && (currentMap || cacheMap.isTracked(key));
                if (ours) {
                    final String path = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.TO_PATH");
                    cacheMap.setState(key, CacheState.DOWNLOADING);
                    // A download reported as running here becomes pending, even one started by
                    // another path.
                    addPending(key);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev391844.app389807.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev391844.app389807.extra.FROM_URI", key);
                    broadcast.putExtra("com.mivorio.dev391844.app389807.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }

            if ("com.mivorio.dev391844.app389807.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    // The key check was done above, so only the file tag or tracking decides
                    // ownership here.
                    boolean ours = currentMap || cacheMap.isTracked(key);
                    if (ours) {
                        final String path = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.TO_PATH");
                        cacheMap.setFlag(key, true);
                        cacheMap.setState(key, CacheState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev391844.app389807.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev391844.app389807.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // The counter is lowered only for downloads this service counted: those of
                        // the current file or still pending.
                        ours = currentMap || isPending(key);
                        removePending(key);
                        broadcastDownloaded(key, path);

                        if (ours) {
                            onDownloadFinished();
                        }
                    }
                    // Downloads tagged with another cache file are also recorded there through
                    // AudioCacheUpdater. If the entry was tracked here, its pending mark is
                    // already gone, so the updater's SAVED reply only broadcasts DOWNLOADED again.
                    if (!currentMap) {
                        final String path = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.TO_PATH");
                        requestSetDownloaded(filename, key, path, intent);
                    }
                }
            }

            if ("com.mivorio.dev391844.app389807.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.FROM_URI");
                boolean ours = (key != null) && (key.length() > 0) && (currentMap || cacheMap.isTracked(key));
                if (ours) {
                    final long progressBytes = intent.getLongExtra("com.mivorio.dev391844.app389807.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra("com.mivorio.dev391844.app389807.extra.TOTAL_BYTES", 0L);
                    final String path = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.TO_PATH");
                    // The notification shows just the file name. Example: "/c/song.mp3" shows
                    // "song.mp3".
                    final String filePart = (path != null)? fileNameOf(path) : "";

                    final Notification notification = getNotificationBuilder()
                            .setContentText(filePart)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // Using the same id as startForeground updates the foreground notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.mivorio.dev391844.app389807.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.FROM_URI");
                boolean ours = (key != null) && (key.length() > 0) && (currentMap || cacheMap.isTracked(key));
                if (ours) {
                    cacheMap.setState(key, CacheState.CANCELLED);
                    // As with DOWNLOADED, the counter is only lowered for downloads this service
                    // counted.
                    ours = currentMap || isPending(key);
                    if (ours) {
                        removePending(key);
                        onDownloadFinished();
                    }
                }
            }

            if ("com.mivorio.dev391844.app389807.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.FROM_URI");
                boolean ours = (key != null) && (key.length() > 0) && (currentMap || cacheMap.isTracked(key));
                if (ours) {
                    cacheMap.setState(key, CacheState.ERROR);
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.ERROR_MESSAGE");
                    // A message from the downloader is passed on with the key; without one, the
                    // generic error is sent.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev391844.app389807.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev391844.app389807.extra.ERROR_MESSAGE", errorMessage);
                        broadcast.putExtra("com.mivorio.dev391844.app389807.extra.FILE", key);
                        localBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                    ours = currentMap || isPending(key);
                    if (ours) {
                        removePending(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies, acting only on the file named in savingFile; replies for
     * other files are ignored. Every handled outcome clears savingFile and then loads queuedFile
     * if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev391844.app389807.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                    // Only a confirmed save moves the save stamp, so cancelled or failed saves
                    // leave the changes marked unsaved.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev391844.app389807.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev391844.app389807.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);

                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else {
                if ("com.mivorio.dev391844.app389807.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.FILENAME");
                    if ((filename != null) && filename.equals(savingFile)) {
                        broadcastCancelled(filename);

                        savingFile = "";
                        if ((queuedFile != null) && (queuedFile.length() > 0)) {
                            loadFile(queuedFile);
                            queuedFile = "";
                        }
                    }
                } else {
                    if ("com.mivorio.dev391844.app389807.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                        String filename = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.FILENAME");
                        if ((filename != null) && filename.equals(savingFile)) {
                            broadcastError();
                            savingFile = "";
                            if ((queuedFile != null) && (queuedFile.length() > 0)) {
                                loadFile(queuedFile);
                                queuedFile = "";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. Replies flagged MERGE_AND_DELETE come from preload and go
     * through mergeAndDelete or markNotFound; other replies are applied only when they match the
     * current or loading file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev391844.app389807.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    final boolean backgroundDelete = intent.getBooleanExtra("com.mivorio.dev391844.app389807.extra.MERGE_AND_DELETE", false);
                    boolean mergeAndDelete = false;
                    if (backgroundDelete) {
                        // A merge refused by mergeAndDelete leaves mergeAndDelete false and, being
                        // a background load, nothing else happens.
                        mergeAndDelete = mergeAndDelete(filename);
                    }

                    if (mergeAndDelete) {
                        // Stamping the change makes the merged entries count as unsaved, so the
                        // next saveIfChanged writes them into the current file.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    } else if (!backgroundDelete) {
                        // A load for a file that is no longer current is ignored, so a late reply
                        // cannot replace the map in use.
                        if (filename.equals(currentFile)) {
                            setCurrent(filename, true);

                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            // Marks the freshly loaded and merged map as changed so it will be
                            // saved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else {
                if ("com.mivorio.dev391844.app389807.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.FILENAME");
                    if ((filename != null) && filename.equals(loadingFile)) {
                        broadcastCancelled(filename);
                        loadingFile = "";
                    }
                } else {
                    if ("com.mivorio.dev391844.app389807.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                        final String filename = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.FILENAME");
                        final boolean backgroundDelete = intent.getBooleanExtra("com.mivorio.dev391844.app389807.extra.MERGE_AND_DELETE", false);
                        // A background file that is missing is flagged so preload does not ask for
                        // it again; the current load state is left untouched.
                        if (backgroundDelete) {
                            markNotFound(AudioCacheService.this, filename);
                        } else {
                            if ((filename != null) && filename.equals(loadingFile)) {
                                broadcastError();
                                loadingFile = "";
                            }
                        }
                    } else {
                        if ("com.mivorio.dev391844.app389807.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                            String filename = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.FILENAME");
                            final boolean backgroundDelete = intent.getBooleanExtra("com.mivorio.dev391844.app389807.extra.MERGE_AND_DELETE", false);
                            // Errors of background loads are dropped silently; only the file being
                            // loaded for use reports an error.
                            if (!backgroundDelete) {
                                if ((filename != null) && filename.equals(loadingFile)) {
                                    broadcastError();
                                    loadingFile = "";
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies. A SAVED reply removes that file's map from the registry,
     * fires autoplay if requested and announces the download; each outcome lowers the download
     * counter only for keys still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev391844.app389807.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    // With the registry entry gone, a later setCurrent for that file builds a new
                    // map and loads the updated file instead of reusing the stale one.
                    putCacheMap(intent.getStringExtra("com.mivorio.dev391844.app389807.extra.AUDIO_CACHE_FILENAME"), null);
                    final String path = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev391844.app389807.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev391844.app389807.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // Pending keys were counted by this service, so their finish is balanced here;
                    // other keys are only announced.
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();

                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev391844.app389807.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        removePending(key);
                        onDownloadFinished();
                    }
                }

            } else if ("com.mivorio.dev391844.app389807.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev391844.app389807.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        removePending(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }
}
