/*
 * Runs one load, expand and reload scenario against each screen's PlaylistManager service. Each
 * test passes the screen number, the service class and its static methods, whose names differ from
 * screen to screen, to loadExpandLoad. A receiver registered there records every broadcast as its
 * short name followed by the STATUS and PLAYLIST_ID extras when present. Each step starts a
 * service intent, waits until the recorded count reaches a set number, and compares the recorded
 * list, the current playlist and the stored status.
 */
package com.mivorio.dev391844.app389807;

import static org.junit.Assert.assertEquals;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Each screen's PlaylistManager as its screen drives it: LOAD (no saved file), EXPAND with save, LOAD again,
// then LOAD of a damaged file
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras share this prefix for every screen, while actions and broadcasts carry the screen
     * name, e.g. "...Audio47015.PlaylistManager.".
     */
    private static final String EXTRA = "com.mivorio.dev391844.app389807.PlaylistManager.extra.";

    @Before
    public void setUp() {
        Host.setUp();
    }

    /**
     * loadIntent builds a LOAD intent for a file name; setCurrent and current reach the manager's
     * static current playlist; status reads its stored status.
     */
    private static void loadExpandLoad(String number, Class<? extends Service> manager,
            Function<String, Intent> loadIntent, Consumer<Playlist> setCurrent, Supplier<Playlist> current,
            Function<ContextWrapper, PlaylistStatus> status) throws IOException {
        Context app = Host.app();
        String screen = "Audio" + number;
        String prefix = "com.mivorio.dev391844.app389807." + screen + ".PlaylistManager.";
        // e.g. "Audio47015_playlist.json", which is both saved by EXPAND and read by each LOAD.
        String file = screen + "_playlist.json";
        List<String> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Host.setUp resets the LocalBroadcastManager singleton, so receivers from earlier tests
        // are gone and only this one records.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // prefix.length() + 10 skips the prefix and "broadcast." (10 characters), so an
                // action ending in "broadcast.PLAYLIST_NOT_LOADED" with STATUS NOT_FOUND becomes
                // "PLAYLIST_NOT_LOADED NOT_FOUND".
                String event = intent.getAction().substring(prefix.length() + 10);
                for (String extra : new String[] {"STATUS", "PLAYLIST_ID"})
                    event += intent.hasExtra(EXTRA + extra) ? " " + intent.getStringExtra(EXTRA + extra) : "";
                got.add(event);
            }
        }, filter);

        app.startService(loadIntent.apply(file));
        // Counts after each step: 1 after the first LOAD, 3 after EXPAND (EXPANDED then SAVED), 4
        // after the second LOAD, 5 after the damaged one.
        Host.runUntil(() -> got.size() == 1);

        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        template.name = screen + "/playlist_389807_391844_" + number;
        template.id = "com.mivorio.dev391844.app389807." + screen;
        // The template becomes current before EXPAND; its id comes back in the EXPANDED and LOADED
        // broadcasts.
        setCurrent.accept(template.build());
        Intent expand = new Intent(prefix + "action.EXPAND", null, app, manager);
        for (String column : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Lowercasing and dropping "track_" gives the array names: "FILES" becomes
            // "Audio47015_track_files", "TRACK_TYPES" becomes "Audio47015_track_types";
            // getIdentifier yields 0 for a name that is not found.
            String array = screen + "_track_" + column.toLowerCase().replace("track_", "");
            expand.putExtra(EXTRA + column + "_RES_ID", app.getResources().getIdentifier(array, "array", app.getPackageName()));
        }
        expand.putExtra(EXTRA + "FILENAME", file);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        app.startService(expand);
        Host.runUntil(() -> got.size() == 3);
        // Kept to compare with the playlist read back from the saved file.
        int size = current.get().size();

        // Cleared so what is current after the next LOAD can only come from the file.
        setCurrent.accept(null);
        app.startService(loadIntent.apply(file));
        Host.runUntil(() -> got.size() == 4);
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED " + template.id + ", PLAYLIST_SAVED, PLAYLIST_LOADED "
                + template.id + "]", got.toString());
        // The loaded playlist keeps the expanded size, takes the screen name as its audio folder,
        // and the status reads FRESH.
        assertEquals(size + "|" + screen + "|FRESH", current.get().size() + "|" + current.get().audioFolder + "|" + status.apply(Host.app()));

        try (OutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
            // A lone "{" is not valid JSON, so the next LOAD ends in NOT_LOADED with
            // ERROR_LOADING, and the stored status says the same.
            out.write('{');
        }
        app.startService(loadIntent.apply(file));
        Host.runUntil(() -> got.size() == 5);
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING|ERROR_LOADING", got.get(4) + "|" + status.apply(Host.app()));
    }

    @Test
    public void manager47015() throws IOException {
        // Only the screen number and the method names change from test to test.
        loadExpandLoad("47015", Audio47015_PlaylistManager.class, f -> Audio47015_PlaylistManager.createLoadIntent(Host.app(), f),
                Audio47015_PlaylistManager::setCurrentPlaylist, Audio47015_PlaylistManager::getCurrentPlaylist, Audio47015_PlaylistManager::getStatus);
    }

    @Test
    public void manager47053() throws IOException {
        loadExpandLoad("47053", Audio47053_PlaylistManager.class, f -> Audio47053_PlaylistManager.buildLoadIntent(Host.app(), f),
                Audio47053_PlaylistManager::setCurrentPlaylist, Audio47053_PlaylistManager::getCurrentPlaylist, Audio47053_PlaylistManager::readStatus);
    }

    @Test
    public void manager47063() throws IOException {
        loadExpandLoad("47063", Audio47063_PlaylistManager.class, f -> Audio47063_PlaylistManager.newLoadIntent(Host.app(), f),
                Audio47063_PlaylistManager::setCurrentPlaylist, Audio47063_PlaylistManager::getCurrentPlaylist, Audio47063_PlaylistManager::readStatus);
    }

    @Test
    public void manager47064() throws IOException {
        loadExpandLoad("47064", Audio47064_PlaylistManager.class, f -> Audio47064_PlaylistManager.buildLoadIntent(Host.app(), f),
                Audio47064_PlaylistManager::setLoadedPlaylist, Audio47064_PlaylistManager::getLoadedPlaylist, Audio47064_PlaylistManager::readStatus);
    }

    @Test
    public void manager47065() throws IOException {
        loadExpandLoad("47065", Audio47065_PlaylistManager.class, f -> Audio47065_PlaylistManager.createLoadIntent(Host.app(), f),
                Audio47065_PlaylistManager::setCurrentPlaylist, Audio47065_PlaylistManager::getCurrentPlaylist, Audio47065_PlaylistManager::getStatus);
    }

    @Test
    public void manager47066() throws IOException {
        loadExpandLoad("47066", Audio47066_PlaylistManager.class, f -> Audio47066_PlaylistManager.createLoadIntent(Host.app(), f),
                Audio47066_PlaylistManager::setCurrentPlaylist, Audio47066_PlaylistManager::getCurrentPlaylist, Audio47066_PlaylistManager::readStatus);
    }

    @Test
    public void manager47067() throws IOException {
        loadExpandLoad("47067", Audio47067_PlaylistManager.class, f -> Audio47067_PlaylistManager.createLoadIntent(Host.app(), f),
                Audio47067_PlaylistManager::setCurrentPlaylist, Audio47067_PlaylistManager::getCurrentPlaylist, Audio47067_PlaylistManager::getStatus);
    }

    @Test
    public void manager47068() throws IOException {
        loadExpandLoad("47068", Audio47068_PlaylistManager.class, f -> Audio47068_PlaylistManager.createLoadIntent(Host.app(), f),
                Audio47068_PlaylistManager::setCurrentPlaylist, Audio47068_PlaylistManager::getCurrentPlaylist, Audio47068_PlaylistManager::getStatus);
    }
}
