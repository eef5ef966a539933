/*
 * Robolectric tests that drive AudioService the way other components do: start intents carrying an
 * action and a track index, with results observed through local broadcasts. A single receiver
 * reduces each broadcast to its state, error message and now-playing text joined together, and
 * events() returns these since the last call and then clears them. Playlists are built in memory
 * from "title:file:type" strings, and remote files and the live stream are requested from SERVER
 * on the loopback address. Host runs the main looper, advances the clock, and settles started work
 * after each test.
 */
package com.mivorio.dev391844.app389807;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Used as the playlist id and also as the activity class that the notification's content
     * intent opens.
     */
    private static final String ID = "com.mivorio.dev391844.app389807.Audio47053";
    private static final String SERVER = "http://127.0.0.1:8765/";

    private final List<String> events = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        Host.setUp();
        service = Host.service(AudioService.class);
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // String.valueOf turns a missing state into "null", and concatenation does the
                // same for missing texts; replace strips these, so a state broadcast reads
                // "Playing" and an error reads "Unable to play Lost".
                String extras = String.valueOf(intent.getStringExtra(AudioService.EXTRA_STATE))
                        + intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE)
                        + intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                events.add(extras.replace("null", ""));
            }
        }, filter);
    }

    // what a test started ends before the next one
    @After
    public void settle() {
        Host.settle();
    }

    // Tracks "title:file:type"; files of type asset are under Audio47053/
    private static Playlist playlist(String... tracks) {
        int n = tracks.length;
        String[][] columns = new String[3][n];
        for (int i = 0; i < n; i++) {
            String[] parts = tracks[i].split(":", 2);
            int type = parts[1].lastIndexOf(':');
            columns[0][i] = parts[0];
            columns[1][i] = parts[1].substring(0, type);
            columns[2][i] = parts[1].substring(type + 1);
        }
        // The title column is passed for two of the builder's arguments.
        return new Playlist.PlaylistBuilder(ID, "Audio47053/playlist_389807_391844_47053")
                .addTracks(columns[1], columns[0], columns[0], columns[2]).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, Host.app(), AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        Host.app().startService(intent);
        // Runs queued work so the broadcasts for this action are recorded before the caller
        // asserts.
        Host.run();
    }

    private String events() {
        String joined = String.join(",", events);
        events.clear();
        return joined;
    }

    @Test
    public void playsAnAssetTrackInTheForeground() {
        Playlist playlist = playlist("Bell:sample.mp3:asset");
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);

        // The sample asset is expected to report a 1000 ms duration.
        assertEquals("Preparing,Playing", events());
        assertEquals("Bell|1000|Playing", service.getNowPlayingText() + "|" + service.getDuration() + "|" + playlist.playerState);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's content intent must open the ID activity and be marked as coming from
        // the notification.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ID, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void controlsAndCompletionFollowTheRepeatMode() {
        Playlist playlist = playlist("A:sample.mp3:asset", "B:sample.mp3:asset");
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), 0);
        send(service.getPlayAction(), 0);
        assertEquals("Preparing,Playing,Paused,Playing", events());
        send(service.getNextAction(), 0);
        assertEquals("B", service.getCurrentItem().title);
        send(service.getPreviousAction(), 0);
        assertEquals("A", service.getCurrentItem().title);
        // Discards the Previous/Next events so the repeat-mode checks below see only their own
        // events.
        events();

        // Each 1000 ms advance lets the sample track finish: completion moves A to B, ALL_TRACKS
        // wraps B to A, ONE_TRACK replays A, and OFF moves to B and then stops after the last
        // track.
        Host.advance(1000);
        assertEquals("B", service.getCurrentItem().title);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        Host.advance(1000);
        assertEquals("A", service.getCurrentItem().title);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        Host.advance(1000);
        assertEquals("A", service.getCurrentItem().title);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        Host.advance(1000);
        Host.advance(1000);
        // Four Preparing/Playing pairs from the four track starts, then Stopped at the end of the
        // list.
        assertEquals("Preparing,Playing,Preparing,Playing,Preparing,Playing,Preparing,Playing,Stopped", events());
        assertTrue(shadowOf(service).isForegroundStopped());

        send(service.getPlayAction(), 1);
        // The audio-becoming-noisy broadcast must pause playback, which yields the Paused event
        // before the stop.
        new AudioIntentReceiver().onReceive(Host.app(), new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.run();
        send(service.getStopAction(), 0);
        assertEquals("Preparing,Playing,Paused,Stopped", events());
    }

    @Test
    public void missingTrackIsAnErrorAndCachedCopyIsNotStreamed() {
        service.setPlaylist(playlist("Lost:lost.mp3:asset", "Bells:" + SERVER + "audio47053.mp3:file"));
        send(service.getPlayAction(), 0);
        // The asset lost.mp3 is not found, so the service reports an error and then stops.
        assertEquals("Unable to play Lost,Stopped", events());

        send(service.getPlayAction(), 1);
        // With no cache entry, the remote file is streamed.
        assertTrue(service.isStreaming());
        AudioCacheMap cacheMap = new AudioCacheMap();
        // Maps the URL to the local file "bells.mp3" and sets its flag, so the next play uses the
        // cached copy and does not stream.
        cacheMap.setPath(SERVER + "audio47053.mp3", "bells.mp3");
        cacheMap.setFlag(SERVER + "audio47053.mp3", true);
        AudioCacheService.putCacheMap("Audio47053_cache.dat", cacheMap);
        send(service.getStopAction(), 0);
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        AudioCacheService.putCacheMap("Audio47053_cache.dat", null);
    }

    @Test
    public void playAfterThePlaylistLoadsAndLiveNames() throws IOException {
        // The intent carries what the service needs when it has no playlist yet: the id, the
        // manager prefix, the title and a PendingIntent that loads the playlist file.
        Intent play = new Intent(service.getPlayAction(), null, Host.app(), AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, ID);
        play.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio47053_PlaylistManager.getActionPrefix());
        play.putExtra(AudioService.EXTRA_TITLE, "B");
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(Host.app(), 0,
                Audio47053_PlaylistManager.buildLoadIntent(Host.app(), "Audio47053_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        Host.app().startService(play);
        // With no saved playlist file yet, only two events arrive: the title "B" and one carrying
        // no state, error or text.
        Host.runUntil(() -> events.size() == 2);
        assertEquals("B,", events());

        // Saves the playlist under the file name that the load intent names, so the same start
        // intent now loads it and plays index 1.
        new Playlist.PlaylistLoader(playlist("A:sample.mp3:asset", "B:sample.mp3:asset")).save(Host.app(), "Audio47053_playlist.json");
        Host.app().startService(play);
        Host.runUntil(() -> service.isPlaying());
        assertEquals(ID + "|B", service.getPlaylist().id + "|" + service.getCurrentItem().title);

        assertEquals("B,Preparing,Playing", events());

        // a live stream's now-playing name comes from its server's statistics (AudioService.StreamNameUpdate)
        HttpURLConnection listener = (HttpURLConnection) new URL(SERVER + "stream").openConnection();
        listener.getInputStream().read();
        service.setPlaylist(playlist("Live:" + SERVER + "stream:stream"));
        send(service.getPlayAction(), 0);
        // Waits until the now-playing text takes a "name - name" form, which is built from the
        // server's statistics.
        Host.runUntil(() -> service.getNowPlayingText().contains(" - "));
        listener.disconnect();
        // The last broadcast must carry the now-playing text that the service reports.
        assertTrue(events().endsWith("Playing," + service.getNowPlayingText()));
    }
}
