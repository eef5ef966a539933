/*
 * Keeps one cache record per key in insertion order and persists them as a binary index in private
 * app storage. Each record holds a state, a keep flag, a file name relative to the audio cache
 * folder, and a progress value. load replaces all records from the file, and save writes the same
 * fields back in the same order. Every setter creates the record on first use through itemFor,
 * while getters give defaults for unknown keys without adding one. Record access is synchronized
 * on the map.
 */
package com.mivorio.dev391844.app389807;

import android.content.Context;
import android.webkit.URLUtil;

import com.mivorio.dev391844.app389807.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

// Cache index: key (track URL) -> CacheItem. Saved in the app's private files; audio files in the cache folder.
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Called from setState while this map's lock is held, so the listener runs inside the lock.
     */
    StatusListener statusListener;
    DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap() {
    }

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // Throws FileNotFoundException if there is no such file.
    public synchronized void load(Context context, String file, CancelableTask task) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(file)));
        try {
            // Records are cleared before reading, so a file that fails partway leaves only the
            // records read before the failure.
            items.clear();
            // The first int is the record count; a cancel stops the loop early and keeps the
            // records read so far.
            for (int count = in.readInt(); count > 0 && !task.isCancelled(); --count) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                // A state name not in CacheState makes valueOf throw IllegalArgumentException
                // rather than IOException.
                item.state = CacheState.valueOf(in.readUTF());
                item.keepCached = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                items.put(key, item);
            }
        } finally {
            in.close();
        }
    }

    public synchronized void save(Context context, String file, CancelableTask task) throws IOException {
        // A task already cancelled skips the write, so the previous file stays as it was.
        if (task.isCancelled()) {
            return;
        }
        // MODE_PRIVATE replaces the existing file, so a write that fails midway leaves it
        // truncated.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(file, Context.MODE_PRIVATE)));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.keepCached);
                out.writeUTF(item.fileName);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Not synchronized itself; it is only called from synchronized methods, and its creating a
     * record is what makes any set call mark a key as tracked.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public String getCacheDir() {
        // Needs MivorioApplication.onCreate to have run; the trailing separator is what setPath
        // strips and getPath prepends.
        return new File(MivorioApplication.context.getCacheDir(), "audio").getAbsolutePath() + File.separator;
    }

    // A file name in the cache folder for the URL.
    public String getTempPath(String url) {
        // The hex hash keeps names apart when two URLs end in the same file name; a hashCode of
        // 255 gives "ff_" and a negative one gives eight hex digits, such as "ffffffff_" for -1.
        return getCacheDir() + Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
    }

    public synchronized void setPath(String key, String path) {
        String dir = getCacheDir();
        // For example, the cache folder plus "ff_a.mp3" is stored as "ff_a.mp3", while a path
        // outside the folder is stored whole.
        itemFor(key).fileName = path.startsWith(dir) ? path.substring(dir.length()) : path;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // An unknown key or an empty file name gives an empty string, never null.
        return ((item != null) && (item.fileName.length() > 0)) ? getCacheDir() + item.fileName : "";
    }

    public synchronized void setFlag(String key, boolean keepCached) {
        itemFor(key).keepCached = keepCached;
    }

    public synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    public synchronized void setState(String key, CacheState state) {
        CacheItem item = itemFor(key);
        // A repeated state causes no notification, though the record is still created.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    public synchronized CacheState getState(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheState.NONE;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.keepCached;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets a fresh record that is not stored, so changes to it are lost.
        return (item != null) ? item : CacheItem.empty();
    }

    // Adds the other map's items; they replace this map's items under the same key.
    public void mergeFrom(AudioCacheMap other) {
        // Holds the other map's lock, then this one's, so neither changes during the copy. putAll
        // copies references, so afterwards both maps hold the same CacheItem objects, and a change
        // made through either map shows in both.
        synchronized (other) {
            synchronized (this) {
                items.putAll(other.items);
            }
        }
    }
}
