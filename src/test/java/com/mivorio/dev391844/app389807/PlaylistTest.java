/*
 * Robolectric tests of Playlist, its builder and loader, AudioItem and PlaylistAdapter. build
 * makes small playlists of "file" tracks under SERVER, and walk records the titles visited by
 * advance or previous, so navigation rules compare as short strings. Other tests check track flags
 * and the parcel round trip, which type or link counts as a stream playlist, expansion of remote
 * playlists through MediaServer and their JSON save and load, the null results of failed or
 * cancelled builds, and the adapter's rows and callbacks.
 */
package com.mivorio.dev391844.app389807;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev391844.stubs.MediaServer;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Its text before the slash matches the folder and id expected in buildsFromTheScreensArrays.
     */
    private static final String NAME = "Audio47053/playlist_389807_391844_47053";
    /**
     * The expected expansion results contain this prefix, so the links in the served playlists
     * must begin with it.
     */
    private static final String SERVER = "http://127.0.0.1:8765/";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Title t becomes a track at SERVER + t + ".mp3" of type "file", with t as both title and
     * description.
     */
    private static Playlist build(String... titles) {
        int n = titles.length;
        String[] files = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = SERVER + titles[i] + ".mp3";
            types[i] = "file";
        }
        return new Playlist.PlaylistBuilder("Audio47053", NAME).addTracks(files, titles, titles, types).build();
    }

    // Titles of the tracks visited by advance (or previous) until it stops, at most n steps.
    private static String walk(Playlist playlist, Playlist.AdvanceMode mode, int n) {
        // The loop stops after n steps or when the move returns false; with repeat off, MANUAL
        // from A over A, B, C gives "ABC".
        StringBuilder titles = new StringBuilder(playlist.getCurrentItem().title);
        for (int i = 0; i < n && (mode == null ? playlist.previous() : playlist.advance(mode)); i++)
            titles.append(playlist.getCurrentItem().title);
        return titles.toString();
    }

    @Test
    public void buildsFromTheScreensArrays() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = NAME;
        builder = builder.addTracks(new String[] {"sample.mp3", SERVER + "tone1.mp3", SERVER + "stream"},
                new String[] {"A", "B", "C"}, new String[] {"a", "b", "c"}, new String[] {"asset", "file", "stream"});
        builder.id = "Audio47053";
        Playlist playlist = builder.build();
        // The folder and id both read Audio47053, and the current index starts at 0.
        assertEquals("Audio47053|Audio47053|3|0", playlist.id + "|" + playlist.audioFolder + "|" + playlist.size() + "|" + playlist.getCurrentIndex());
        String flags = "";
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            flags += item.isAsset() + "," + item.isCacheable() + "," + item.trackType.isLiveStream() + "," + item.isShareableUrl() + ";";
        }
        // sample.mp3 is an asset only; the served file is cacheable and shareable; the stream is
        // live and shareable but not cacheable.
        assertEquals("true,false,false,false;false,true,false,true;false,false,true,true;", flags);

        AudioItem item = playlist.getItem(1);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinds the parcel: reading would otherwise start after the data just written.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(AudioItem.areSameTrack(item, copy));
        assertEquals("b|Artist", copy.description + "|" + copy.artist);
        // The empty item counts as a different track.
        assertFalse(AudioItem.areSameTrack(item, AudioItem.empty()));
    }

    @Test
    public void expandableWhenATypeOrLinkNamesAStreamPlaylist() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio47053_track_types, R.array.Audio47053_track_files));
        assertTrue(Playlist.isStreamPlaylist("playlist", SERVER + "list"));
        // A .M3U link matches despite upper case and a query string; ".pls" inside an asset name,
        // or a plain stream link, does not.
        assertTrue(Playlist.isStreamPlaylist("stream", SERVER + "Radio.M3U?x=1"));
        assertFalse(Playlist.isStreamPlaylist("asset", "tone.pls.mp3"));
        assertFalse(Playlist.isStreamPlaylist("stream", SERVER + "stream"));
    }

    @Test
    public void remotePlaylistExpandsAndSurvivesSaveAndLoad() throws Exception {
        MediaServer.start();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio47053", NAME);
        builder.author = "Author";
        Playlist expanded = builder.addTracks(new String[] {"sample.mp3", SERVER + "test.pls", SERVER + "test.m3u"},
                new String[] {"Bell", "Radio list", "M3U list"}, new String[] {"d1", "d2", "d3"},
                new String[] {"asset", "playlist", "file"}).build();
        String expected = "Bell|sample.mp3|ASSET;First Tone|" + SERVER + "tone1.mp3|FILE;Second Tone|" + SERVER
                + "tone2.mp3|FILE;Test Radio|" + SERVER + "stream|STREAM;First Tone|" + SERVER
                + "tone1.mp3|FILE;M3U list|" + SERVER + "stream|STREAM;";
        // test.pls expands into three tracks and test.m3u into two, each taking the place of its
        // entry.
        assertEquals(expected, describe(expanded));

        // Moved back two days (2 × 86400000 ms), so a matching loaded timestamp proves it came
        // from the file rather than from load time.
        expanded.timestamp -= 2 * 86400000L;
        new Playlist.PlaylistLoader(expanded).save(context, "Audio47053_playlist.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Audio47053_playlist.json");
        Playlist loaded = loader.createPlaylist(context);
        assertEquals(expected, describe(loaded));
        assertEquals(expanded.timestamp, loader.timestamp);
        // Expanded tracks keep the description of the entry they came from: item 1, First Tone,
        // has d2.
        assertEquals("Audio47053|" + NAME + "|Audio47053|Author|d2",
                loaded.id + "|" + loaded.name + "|" + loaded.audioFolder + "|" + loaded.author + "|" + loaded.getItem(1).description);
    }

    private static String describe(Playlist playlist) {
        String text = "";
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            text += item.title + "|" + item.uri + "|" + item.trackType + ";";
        }
        return text;
    }

    @Test
    public void failedOrCancelledWorkGivesNoPlaylist() throws Exception {
        MediaServer.start();
        String[] one = {"x"};
        Playlist.PlaylistBuilder missing = new Playlist.PlaylistBuilder("id", NAME);
        // A playlist that cannot be fetched makes build return null.
        assertNull(missing.addTracks(new String[] {SERVER + "missing.pls"}, one, one, new String[] {"playlist"}).build());
        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("id", NAME);
        // Cancelled before build: the result is null and the builder reports not running.
        cancelled.cancel();
        assertNull(cancelled.addTracks(new String[] {SERVER + "test.pls"}, one, one, new String[] {"playlist"}).build());
        assertFalse(cancelled.isRunning());

        try {
            // A missing file throws, whereas the truncated JSON below loads without throwing and
            // sets hasFailed.
            new Playlist.PlaylistLoader().load(context, "none.json");
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{\"id\":".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "bad.json");
        assertTrue(loader.hasFailed());
    }

    @Test
    public void nextAndPreviousFollowTheShuffleAndRepeatModes() {
        Playlist playlist = build("A", "B", "C");
        // MANUAL stops at the end; previous from C walks back; with ALL_TRACKS, previous from A
        // wraps to C ("ACBA") and AUTOMATIC from A wraps to A ("ABCA").
        assertEquals("ABC", walk(playlist, Playlist.AdvanceMode.MANUAL, 5));
        assertEquals("CBA", walk(playlist, null, 5));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals("ACBA", walk(playlist, null, 3));
        assertEquals("ABCA", walk(playlist, Playlist.AdvanceMode.AUTOMATIC, 3));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats A under AUTOMATIC, while MANUAL still walks on and stops at C.
        assertEquals("AAA", walk(playlist, Playlist.AdvanceMode.AUTOMATIC, 2));
        assertEquals("ABC", walk(playlist, Playlist.AdvanceMode.MANUAL, 5));

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // Index -1 followed by one advance lands on the first track of the shuffled order.
        playlist.setCurrentIndex(-1);
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        String order = walk(playlist, Playlist.AdvanceMode.MANUAL, 5);
        Set<Character> visited = new HashSet<>();
        for (char c : order.toCharArray())
            visited.add(c);
        // Three titles, all distinct: the shuffled walk visits each track exactly once.
        assertEquals("3 3", order.length() + " " + visited.size());
        // previous retraces the shuffled order backwards.
        assertEquals(new StringBuilder(order).reverse().toString(), walk(playlist, null, 5));

        assertTrue(build("A", "B", "C").sharesOrderWith(build("A", "B", "C")));
        assertFalse(build("A", "B", "C").sharesOrderWith(build("C", "B", "A")));
    }

    /**
     * A fixed 500 × 1000 size lets the RecyclerView lay out its rows without a window.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 500, 1000);
    }

    @Test
    public void adapterBindsRowsAndReportsClicks() {
        List<String> calls = new ArrayList<>();
        Playlist playlist = build("A", "B");
        // The callbacks record the clicked or long-pressed row's position.
        PlaylistAdapter adapter = new PlaylistAdapter(context, position -> calls.add("click " + position),
                (menu, position) -> calls.add("menu " + position), playlist, R.layout.audio_list_row_audio47053);
        RecyclerView recycler = new RecyclerView(context);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        recycler.setAdapter(adapter);
        layout(recycler);

        View row = recycler.getChildAt(1);
        assertEquals("B|B", ((TextView) row.findViewById(R.id.title_text)).getText() + "|"
                + ((TextView) row.findViewById(R.id.description_text)).getText());
        // Row 0 is activated since the current index is 0.
        assertTrue(recycler.getChildAt(0).isActivated());
        row.performClick();
        row.createContextMenu(new ContextMenuBuilder(context));
        assertEquals("[click 1, menu 1]", calls.toString());

        // setPlaylist swaps the data; after another layout the list shows the new playlist's
        // single row.
        adapter.setPlaylist(build("C"));
        layout(recycler);
        assertEquals(1, recycler.getChildCount());
        assertEquals("C", adapter.getItem(0).title);
    }
}
