/*
 * Checks the track-info and ringtone helpers outside any screen: tag reading from an asset and a
 * remote MP3, shoutcast statistics with their error codes, and SetRingtoneService storing an asset
 * as the alarm sound. The AsyncTasks are awaited through finish(), which blocks on the result and
 * then idles the main looper so that callbacks posted there have run before the assertions.
 * MediaServer serves the remote file and the stream. A local HttpServer started in one test
 * controls the status page's code and body.
 */
package com.mivorio.dev391844.app389807;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.mivorio.dev391844.stubs.MediaServer;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Shared prefix of the service's extras and of the broadcast actions it sends.
     */
    private static final String PREFIX = "com.mivorio.dev391844.app389807.SetRingtoneService.";

    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // The 20-second cap turns a hung task into a TimeoutException instead of a stuck build;
        // the idle afterwards delivers the results posted to the main thread.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tagsAreReadFromAnAssetAndARemoteFile() throws Exception {
        MediaServer.start();
        // Each lambda writes its result into this array: index 0 for the asset, index 1 for the
        // remote file.
        TrackInfo[] info = new TrackInfo[2];
        // the asset has an ID3v1 tag only, the remote file ID3v2 frames in UTF-16 too
        finish(new AssetFetchTask(result -> info[0] = result)
                .execute(RuntimeEnvironment.getApplication().getAssets().openFd("Audio47053/sample.mp3")));
        finish(new RemoteMetadataTask(result -> info[1] = result).execute(MediaServer.BASE_URL + "audio47064.mp3"));
        assertEquals("Mivorio Ensemble|Test Pieces|2016", info[0].artist + "|" + info[0].album + "|" + info[0].year);
        assertEquals("Mivorio Ensemble|Crossings|2020", info[1].artist + "|" + info[1].album + "|" + info[1].year);
    }

    // The listener's calls: "url code" for onError, the StreamStatistics for onTrackInfoLoaded.
    private static List<Object> lookUp(String url) throws Exception {
        // Calls are recorded in arrival order, so a failed lookup shows as the error string
        // followed by whatever else the listener receives.
        List<Object> calls = new ArrayList<>();
        finish(new OnlineMetadataTask(new OnlineMetadataTask.StatisticsListener() {
            @Override
            public void onTrackInfoLoaded(StreamStatistics statistics) {
                calls.add(statistics);
            }

            @Override
            public void onError(String html, int code) {
                calls.add(html + " " + code);
            }
        }).execute(url));
        return calls;
    }

    @Test
    public void shoutcastStatisticsAreParsedElseTheErrorIsReported() throws Exception {
        MediaServer.start();
        try (InputStream stream = new URL(MediaServer.BASE_URL + "stream").openStream()) {
            // One byte is read so that the stream is held open and counted as a listener while the
            // statistics are fetched.
            stream.read(); // listening
            StreamStatistics info = (StreamStatistics) lookUp(MediaServer.BASE_URL + "stream").get(0);
            assertEquals("1,1,32", info.uniqueListeners + "," + info.online + "," + info.maxListeners);
            assertTrue(info.currentListeners > 0 && info.getSongTitle().contains(" - "));
        }

        // Status code and body sit in a mutable array, so the handler's reply can change between
        // lookups without restarting the server.
        String[] page = {"200", "<html><body>5,1,9,50,4,128,Artist - Song, live</body></html>"};
        // Port 0 lets the system choose a free port, which is read back from getAddress().
        HttpServer shoutcast = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The lookup of a URL ending in "/;" must fetch /7.html from the same host; the body's
        // fields map in order to current, online, peak, max, unique, bitrate and song title, so
        // "5,1,9,50,4,128,Artist - Song, live" keeps the comma inside the title.
        shoutcast.createContext("/7.html", exchange -> {
            byte[] body = page[1].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(page[0]), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        shoutcast.start();
        String url = "http://127.0.0.1:" + shoutcast.getAddress().getPort() + "/;";
        StreamStatistics info = (StreamStatistics) lookUp(url).get(0);
        assertEquals("5,1,9,50,4,128,Artist - Song, live", info.currentListeners + "," + info.online + "," + info.peakListeners
                + "," + info.maxListeners + "," + info.uniqueListeners + "," + info.bitrate + "," + info.getSongTitle());
        // Every failure reports onError and then an empty statistics object: a body without the
        // fields gives -1, a 404 gives -3, and a stopped server gives -2.
        page[1] = "<html><body>Server is busy</body></html>";
        assertEquals(List.of(url + " -1", StreamStatistics.empty()), lookUp(url));
        page[0] = "404";
        assertEquals(List.of(url + " -3", StreamStatistics.empty()), lookUp(url));
        shoutcast.stop(0);
        assertEquals(List.of(url + " -2", StreamStatistics.empty()), lookUp(url));
    }

    // Sends the screens' intent for the asset track; returns the broadcasts' actions.
    private static List<String> setRingtone(String file, int type) {
        Application app = RuntimeEnvironment.getApplication();
        List<String> actions = new ArrayList<>();
        // One receiver hears both outcomes; adding DEFAULT lets the filter accept broadcasts that
        // carry that category.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(file, "Sample", "", AudioItem.TrackType.ASSET));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio47053");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly on the test thread, and idling the main looper
        // afterwards delivers the local broadcasts it sent.
        Robolectric.setupService(SetRingtoneService.class).onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return actions;
    }

    @Test
    public void aTrackBecomesTheAlarmSoundOrAnErrorIsBroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A missing asset must broadcast ERROR alone and leave the default alarm unset.
        assertEquals(List.of(PREFIX + "ERROR"), setRingtone("missing.mp3", RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        for (int i = 0; i < 2; i++) // the second copy replaces the first
            assertEquals(List.of(PREFIX + "RINGTONE_SET"), setRingtone("sample.mp3", RingtoneManager.TYPE_ALARM));
        // The default alarm must then read back byte for byte as the asset, stored under Alarms/
        // with the same display name and IS_ALARM set to 1.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        try (InputStream asset = app.getAssets().open("Audio47053/sample.mp3");
                InputStream copy = app.getContentResolver().openInputStream(uri);
                Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.RELATIVE_PATH,
                        MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null)) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
            row.moveToFirst();
            assertEquals("Alarms/|sample.mp3|1", row.getString(0) + "|" + row.getString(1) + "|" + row.getInt(2));
        }
    }
}
