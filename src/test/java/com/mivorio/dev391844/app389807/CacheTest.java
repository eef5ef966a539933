/*
 * Robolectric tests that drive AudioCacheService through started intents and direct calls, with
 * MediaServer answering the downloads. They check the broadcast sequence, the cached files, the
 * download notification's maximum, foreground stop and the index file read back from storage.
 * setUp clears the service's static maps and registers one receiver that turns each AudioCache or
 * FileDownloader broadcast into a string in events. Most tests call open first, then wait with
 * Host.runUntil on events or item states; settle after each test lets workers and posted work
 * finish.
 */
package com.mivorio.dev391844.app389807;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.mivorio.dev391844.app389807.CacheItem.CacheState;
import com.mivorio.dev391844.stubs.MediaServer;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Every action, broadcast and extra name is built from this prefix plus the class name, e.g. P
     * + "AudioCache.action.DOWNLOAD".
     */
    private static final String P = "com.mivorio.dev391844.app389807.";
    /**
     * The Audio47053 screen's index file: setCurrentFile selects it, and its SAVED broadcast names
     * it.
     */
    private static final String INDEX = "Audio47053_cache.dat";
    /**
     * Its bytes are compared with src/test/resources/server/tone1.mp3.
     */
    private static final String TONE = MediaServer.BASE_URL + "tone1.mp3";

    private Application app;
    /**
     * The one instance Host keeps; Host.run delivers every started AudioCacheService intent to it.
     */
    private AudioCacheService service;
    // AudioCache broadcasts: a STATUS_CHANGE as its state, others as "ACTION extra"
    private final List<String> events = new ArrayList<>();
    /**
     * Stays null until a PROGRESS broadcast arrives while the download notification is shown;
     * cancelStopsTheDownload waits on it to know the download has begun.
     */
    private Long notifiedMax;

    @Before
    public void setUp() {
        Host.setUp();
        app = Host.app();
        // Static fields live across tests in the same JVM, so without this reset maps loaded by an
        // earlier test would still be held.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null); // a new process
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ERROR", "DELETED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent matches only when each of its categories is in the filter, so the DEFAULT
        // category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, e.g. "...AudioCache.broadcast.DOWNLOADED"
                // gives "DOWNLOADED".
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                if (action.equals("PROGRESS")) {
                    // the service has updated its notification, where the download is one of its own
                    Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                    // PROGRESS can arrive when no notification is shown; notifiedMax then keeps
                    // its old value.
                    if (shown != null)
                        notifiedMax = (long) shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                } else if (action.equals("STATUS_CHANGE")) {
                    // Status changes are recorded bare, e.g. "QUEUED".
                    events.add(intent.getStringExtra(P + "extra.STATUS"));
                } else {
                    // The first non-null of ERROR_MESSAGE, FILE, TO_PATH and FILENAME follows the
                    // action, e.g. "ERROR Unacceptable content-type."; string concatenation writes
                    // a null as "null".
                    String extra = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                    extra = (extra != null) ? extra : intent.getStringExtra(P + "extra.FILE");
                    extra = (extra != null) ? extra : intent.getStringExtra(P + "extra.TO_PATH");
                    events.add(action + " " + ((extra != null) ? extra : intent.getStringExtra(P + "extra.FILENAME")));
                }
            }
        }, filter);
        // Created after the receiver is registered and after Host.setUp has emptied the service
        // map, so it is a fresh instance.
        service = Host.service(AudioCacheService.class);
    }

    // what a test started ends before the next one
    @After
    public void settle() {
        // settle waits on the IntentService workers and AsyncTasks, so a download or save from
        // this test cannot post into the next test's receiver.
        Host.settle();
    }

    // As a screen does once bound; waits for its index (none yet: an error)
    private void open() {
        // preload gets the legacy index name and setCurrentFile the screen's own;
        // mergesTheLegacyIndex shows preload is what folds the legacy file in.
        service.preload("audio_cache.dat");
        service.setCurrentFile(INDEX);
        Host.runUntil(() -> events.contains("ERROR "));
        // Cleared so each test's assertions see only what its own requests caused.
        events.clear();
    }

    private void request(String action, String url) {
        // Host.run, called inside runUntil, is what hands this started intent to the service's
        // onStartCommand.
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url));
    }

    private void download(String url) {
        request("DOWNLOAD", url);
        // remove returns true only once it has taken the entry out, so the SAVED entry never stays
        // in events for later assertions.
        Host.runUntil(() -> events.remove("SAVED " + INDEX));
    }

    /**
     * A new map read from storage shows what was written, not what the service holds in memory.
     */
    private static AudioCacheMap saved(Context context, String file) throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.load(context, file, new CancelSignal());
        return map;
    }

    /**
     * Counts the test.PLAY broadcasts the shadow application recorded, i.e. each time the
     * PendingIntent passed to startDownload was sent.
     */
    private int autoplays() {
        int sent = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            sent += "test.PLAY".equals(intent.getAction()) ? 1 : 0;
        }
        return sent;
    }

    @Test
    public void downloadsATrackAndSavesTheIndex() throws Exception {
        open();
        download(TONE);
        String path = service.getPath(TONE);
        // Three status changes, then DOWNLOADED with the file path; the SAVED entry was already
        // removed by download.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED " + path), events);
        byte[] bytes = Files.readAllBytes(Paths.get("src/test/resources/server/tone1.mp3"));
        // The notification's maximum equals the file's byte count.
        assertEquals(bytes.length, (long) notifiedMax);
        assertArrayEquals(bytes, Files.readAllBytes(Paths.get(path)));
        assertTrue(shadowOf(service).isForegroundStopped());

        AudioCacheMap index = saved(app, INDEX);
        assertTrue(index.isCached(TONE));
        assertEquals(CacheState.DOWNLOADED, index.getState(TONE));
        // The index keeps a file name; getCacheFilePath turns it back into the path getPath gave.
        assertEquals(path, service.getCacheFilePath(index.getItem(TONE).fileName));
    }

    @Test
    public void refusedPagesAndMissingFilesEndInError() {
        open();
        String page = MediaServer.BASE_URL + "page.html";
        String missing = MediaServer.BASE_URL + "missing.mp3";
        request("DOWNLOAD", page);
        request("DOWNLOAD", missing);
        // Both items must reach ERROR; only the content-type message is asserted.
        Host.runUntil(() -> service.getItem(page).state == CacheState.ERROR && service.getItem(missing).state == CacheState.ERROR);
        assertTrue(events.contains("ERROR Unacceptable content-type."));
        assertFalse(new File(service.getPath(page)).exists() || new File(service.getPath(missing)).exists());
        // a request that starts no download leaves the foreground as well
        assertFalse(service.startDownload("", false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheDownload() {
        open();
        String stream = MediaServer.BASE_URL + "stream";
        service.startDownload(stream, false, false, null);
        // Waiting here ensures the download is under way before it is cancelled.
        Host.runUntil(() -> notifiedMax != null);
        service.cancelDownload(stream);
        Host.run();
        // FileDownloader's worker has stopped and handled what was queued
        shadowOf((Looper) ReflectionHelpers.getField(Host.service(FileDownloader.class), "mServiceLooper")).idle();
        // idle on the worker looper runs what it had queued; this second run then handles what it
        // sent back.
        Host.run();
        // The item ends CANCELLED and the partial file is gone.
        assertEquals(CacheState.CANCELLED, service.getItem(stream).state);
        assertFalse(new File(service.getPath(stream)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadIntoAFolderIsNamedAfterItsUrl() {
        File folder = app.getCacheDir();
        // FileDownloader is started directly; with TO_PATH naming a folder the file takes the
        // URL's last segment, tone1.mp3.
        app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", TONE)
                .putExtra(P + "extra.TO_PATH", folder.getPath()));
        Host.run();
        // Runs the download queued on the worker's looper.
        shadowOf((Looper) ReflectionHelpers.getField(Host.service(FileDownloader.class), "mServiceLooper")).idle();
        assertTrue(new File(folder, "tone1.mp3").exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        open();
        download(TONE);
        String path = service.getPath(TONE);
        request("DELETE", TONE);
        Host.runUntil(() -> events.contains("DELETED " + path));
        assertFalse(new File(path).exists() || service.isCached(TONE));
        // Delete removes the file and the cached flag but keeps the item, back in READY.
        assertEquals(CacheState.READY, service.getItem(TONE).state);
    }

    @Test
    public void cacheAndPlayFiresWhenTheFileIsThereAlsoIfAlreadyCached() {
        open();
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The third argument asks for playback once the file is there; the first call downloads,
        // then fires once.
        service.startDownload(TONE, false, true, play);
        Host.runUntil(() -> autoplays() == 1);
        assertTrue(new File(service.getPath(TONE)).exists());

        // A second call for the now cached URL also fires: a single Host.run takes the count to 2.
        service.startDownload(TONE, false, true, play);
        Host.run();
        assertEquals(2, autoplays());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mergesTheLegacyIndexOnceAndSavesAResetPosition() throws Exception {
        AudioCacheMap legacy = new AudioCacheMap();
        // The legacy entry sits at its temp path, keepCached, DOWNLOADED and at progress 1234.
        legacy.setPath(TONE, legacy.getTempPath(TONE));
        legacy.setFlag(TONE, true);
        legacy.setState(TONE, CacheState.DOWNLOADED);
        legacy.setProgress(TONE, 1234);
        legacy.save(app, "audio_cache.dat", new CancelSignal());
        open();
        // The legacy file disappears once it has been merged into the current index.
        Host.runUntil(() -> !app.getFileStreamPath("audio_cache.dat").exists());
        CacheItem item = service.getItem(TONE);
        assertEquals(legacy.getPath(TONE), service.getCacheFilePath(item.fileName));
        assertEquals("DOWNLOADED true 1234", item.state + " " + item.keepCached + " " + item.progress);

        // Progress reset to 0, then SAVE_CACHE writes it; the stored index reads back 0.
        service.setProgress(TONE, 0);
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        Host.runUntil(() -> events.contains("SAVED " + INDEX));
        assertEquals(0, saved(app, INDEX).getItem(TONE).progress);

        // With the legacy file written again, a second preload in the same process starts no
        // service: the merge runs once.
        legacy.save(app, "audio_cache.dat", new CancelSignal());
        service.preload("audio_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherScreenIsMarkedInItsIndex() throws Exception {
        open();
        service.startDownload(TONE, false, false, null);
        // The download begun for INDEX ends while another screen's index is current: its path is
        // the temp path a fresh map gives, and INDEX on storage marks it cached, though the
        // current map does not track it.
        service.setCurrentFile("Audio47064_cache.dat");
        Host.runUntil(() -> events.contains("DOWNLOADED " + new AudioCacheMap().getTempPath(TONE)));
        assertTrue(saved(app, INDEX).isCached(TONE));
        assertFalse(service.isTracked(TONE));

        service.setCurrentFile(INDEX);
        // Returning to INDEX makes the service report the track cached.
        Host.runUntil(() -> service.isCached(TONE));
    }
}
