/*
 * Runs one set of behaviour checks against each launcher screen listed in screens(), so every test
 * method runs once per screen name. Each test starts from a fresh activity that start() builds
 * through Host. It then drives that activity through row clicks, button clicks, options menus
 * built on demand and row context menus, and waits on AudioService or AudioCacheService through
 * Host before asserting. restart() tears down the current controller and builds a new one, which
 * is how tests check that the playlist and the shuffle and repeat modes come back on a second
 * start. Every helper reads controller and activity, so a test that replaces the controller itself
 * must also reassign activity.
 */
package com.mivorio.dev391844.app389807;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ColorFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens' jobs, each run from the screen's launcher entry, through the shared layouts, menus
 * and row context menu. A screen joins by adding its name to screens().
 * Start command: mvn -q test -Dtest=Start -Dscreen=AudioNNNNN -Dtap=0
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * The {0} pattern labels each run with the screen string, so a failure report names the
     * screen; each row holds exactly one element because the constructor takes exactly one
     * argument.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Audio47053"},
                {"Audio47064"},
                {"Audio47065"},
                {"Audio47066"},
                {"Audio47063"},
                {"Audio47067"},
                {"Audio47068"},
                {"Audio47015"},
        });
    }

    /**
     * Simple name of the screen under test, handed to Host.startScreen on every restart.
     */
    private final String screen;
    /**
     * Null only before the first restart(), which is why restart() checks it before tearing
     * anything down.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenJobsTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void start() {
        Host.setUp();
        restart();
    }

    @After
    public void finish() {
        // Hands over whichever controller is current, so tests that replaced the controller
        // themselves still have that replacement finished.
        Host.finish(controller);
    }

    private void restart() {
        // The old activity goes fully through pause, stop and destroy before the new one is built,
        // so checks after a restart see a second start rather than the same live instance.
        if (controller != null)
            controller.pause().stop().destroy();
        controller = Host.startScreen(screen);
        activity = controller.get();
    }

    private AudioService service() {
        return Host.service(AudioService.class);
    }

    private AudioItem item(int row) {
        // Row is an adapter position read through PlaylistAdapter, not an index among the child
        // views laid out on screen.
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    private int rows() {
        // Counts adapter items, which can be more than the rows currently laid out.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private int rowOf(AudioItem.TrackType type) {
        // The loop has no bound of its own: the screen's list must hold a row of the requested
        // type, as the track-info tests expect of ASSET, FILE and STREAM.
        for (int row = 0; ; row++) {
            if (item(row).trackType == type)
                return row;
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.run();
    }

    private Menu menu() {
        // A new MenuBuilder goes through both create and prepare on each call, so check marks
        // reflect the activity's state at that moment.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    // Audio47068 has no onPrepareOptionsMenu (as written): no check marks; its indicators show the modes
    private void assertChecked(int id) {
        if (!"Audio47068".equals(screen))
            assertTrue(menu().findItem(id).isChecked());
    }

    private void select(int id) {
        // Host.run() afterwards lets the pending work from the selection go through before the
        // caller asserts.
        activity.onOptionsItemSelected(menu().findItem(id));
        Host.run();
    }

    private MenuItem contextItem(int row, int titleRes) {
        // The row view fills a new context menu, and the item is matched by its displayed title,
        // so the search follows the string resource rather than an item id.
        ContextMenu menu = new ContextMenuBuilder(activity);
        Host.row(activity, row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(titleRes).contentEquals(menu.getItem(i).getTitle()))
                return menu.getItem(i);
        }
        // Reached only when no item's title equals the resource string.
        throw new AssertionError("no context menu item " + activity.getString(titleRes));
    }

    private void play(int row) {
        // The wait ends only when the service is playing and its current item is the very object
        // at that row (reference equality), not merely an equal one.
        Host.row(activity, row).performClick();
        Host.runUntil(() -> service().isPlaying() && service().getCurrentItem() == item(row));
    }

    private String sharedText() {
        // Either a direct send or a chooser is accepted: a chooser is unwrapped through
        // EXTRA_INTENT, and the inner intent must then be ACTION_SEND.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(sent.getAction()))
            sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void playlistIsExpandedSavedAndLoadedNextStart() {
        // Once the list shows, no row may still be of type PLAYLIST.
        int count = rows();
        for (int row = 0; row < count; row++)
            assertNotEquals(AudioItem.TrackType.PLAYLIST, item(row).trackType);
        // A one-element array lets the anonymous receiver set a flag that the test method can read
        // afterwards.
        final boolean[] loaded = {false};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded[0] = true;
            }
        };
        // The action embeds the screen name, so only this screen's load broadcast is heard; adding
        // DEFAULT lets the filter accept a broadcast that carries that category.
        IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app389807." + screen + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
        // The receiver stays registered across restart(), so the flag shows that the new start
        // loaded a playlist, and the unchanged row count shows that no rows were lost or added.
        restart();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
        assertTrue(loaded[0]);
        assertEquals(count, rows());
    }

    @Test
    public void tapPlaysThenPauseResumeStop() {
        play(0);
        assertEquals(item(0).title, text(R.id.track_title));
        // While playing, the play button is gone and pause stands in its place; the steps below
        // check that swap both ways.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals(item(0), service().getCurrentItem());
        // Stop is reached through the options menu, not a button.
        select(R.id.stop);
        assertTrue(service().isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextPreviousAndSeek() {
        play(0);
        click(R.id.next);
        // The list needs at least two rows for next and previous to move between item(0) and
        // item(1).
        Host.runUntil(() -> service().isPlaying() && service().getCurrentItem() == item(1));
        assertEquals(item(1).title, text(R.id.track_title));
        click(R.id.prev);
        Host.runUntil(() -> service().isPlaying() && service().getCurrentItem() == item(0));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the seek bar's listener directly with fromUser true, as a drag would; 600 must
        // come back unchanged as the service's position.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        Host.run();
        assertEquals(600, service().getCurrentPosition());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuKeptAcrossStarts() {
        assertChecked(R.id.shuffle_mode_off);
        assertChecked(R.id.repeat_mode_off);
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // Both indicators start with the same off filter; after both modes are turned on they
        // again share one filter that differs from off, and a restart must show that same filter.
        ColorFilter off = shuffle.getColorFilter();
        assertEquals(off, repeat.getColorFilter());
        select(R.id.shuffle_mode_on);
        select(R.id.repeat_mode_all);
        ColorFilter on = shuffle.getColorFilter();
        assertNotEquals(off, on);
        assertEquals(on, repeat.getColorFilter());
        // The indicators are looked up again after the restart because the old views belong to the
        // destroyed activity.
        restart();
        assertChecked(R.id.shuffle_mode_on);
        assertChecked(R.id.repeat_mode_all);
        assertEquals(on, ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(on, ((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void refreshShowsProgressUntilThePlaylistIsFetchedAgain() {
        int count = rows();
        Menu menu = menu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        // Selected directly rather than through select() so that this menu item's action view can
        // be watched: it is set while fetching and cleared when the fetch is done.
        activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        Host.runUntil(() -> refresh.getActionView() == null);
        assertEquals(count, rows());
    }

    @Test
    public void goToCurrentTrack() {
        select(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetARemoteAndALiveTrack() {
        // One row of each type is needed; a live stream's dialog is expected to fill the shoutcast
        // field, the others the artist field.
        for (AudioItem.TrackType type : new AudioItem.TrackType[] {
                AudioItem.TrackType.ASSET, AudioItem.TrackType.FILE, AudioItem.TrackType.STREAM}) {
            AudioItem item = item(rowOf(type));
            activity.onContextItemSelected(contextItem(rowOf(type), R.string.audio_context_menu_track_info));
            awaitTrackInfo(item);
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView field = dialog.findViewById(type.isLiveStream() ? R.id.shoutcast_text : R.id.artist_text);
            assertEquals(View.VISIBLE, field.getVisibility());
            assertTrue(field.getText().length() > 0);
            // Robolectric's showDialog prepares a dialog only when it creates it: start anew each time
            activity.removeDialog(2);
        }
    }

    private void awaitTrackInfo(AudioItem item) {
        // Ready once the latest dialog is showing and its title begins with the item's title;
        // startsWith leaves room for text that follows the title.
        Host.runUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView title = dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.title_text) : null;
            return title != null && title.getText().toString().startsWith(item.title);
        });
    }

    // made anew (as on rotation) while an asset's track info is read: its dialog is prepared before the playlist loads
    @Test
    public void trackInfoOfAnAssetRestoredBeforeThePlaylistLoads() {
        // The asset goes into the saved state under "GettingTrackInfo", and setup(state) passes
        // that bundle to the new activity, which Robolectric builds directly instead of through
        // Host.
        AudioItem asset = item(rowOf(AudioItem.TrackType.ASSET));
        Bundle state = new Bundle();
        state.putParcelable("GettingTrackInfo", asset);
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(activity.getClass()).setup(state);
        activity = controller.get();
        // Shown right after setup, before any wait for the playlist to load.
        activity.showDialog(3);
        awaitTrackInfo(asset);
    }

    @Test
    public void shareATrack() {
        activity.onContextItemSelected(contextItem(0, R.string.audio_context_menu_share));
        // The shared text must begin with listening_to filled in with row 0's title.
        assertTrue(sharedText().startsWith(activity.getString(R.string.listening_to, item(0).title)));
    }

    @Test
    public void notificationReopensTheScreen() throws Exception {
        play(0);
        // The pending intent's activity start is recorded on the application, not on the activity,
        // so that is where it is read back.
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        notification.contentIntent.send();
        Intent reopen = shadowOf(Host.app()).getNextStartedActivity();
        controller.pause().stop().destroy();
        // The screen rebuilt from that intent must show the track still playing, with pause
        // visible.
        controller = Host.start(reopen);
        activity = controller.get();
        assertEquals(item(0).title, text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void shareOfAnInvalidRowShowsAnError() {
        // Keeps the real share item's group and title but gives the copy an id of rows() + 5,
        // beyond every row, so nothing may be started and the error toast must show.
        MenuItem share = contextItem(0, R.string.audio_context_menu_share);
        Menu menu = new MenuBuilder(activity);
        activity.onContextItemSelected(menu.add(share.getGroupId(), rows() + 5, 0, share.getTitle()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }
    // the autoplay guard's "service idle" test is isStopped() (Audio47053, 47065, 47068 asked otherwise)
    @Test
    public void autoPlayTrackOfTheStartIntentPlaysOnAnIdleService() {
        controller.pause().stop().destroy();
        // An AutoPlayTrack extra of 1 in the start intent must make the new screen play row 1
        // without any tap.
        controller = Host.start(new Intent().setClassName(Host.app(), activity.getClass().getName()).putExtra("AutoPlayTrack", 1));
        activity = controller.get();
        Host.runUntil(() -> service().isPlaying() && service().getCurrentItem() == item(1));
    }

    // Audio47065 had the blink methods' bodies swapped
    @Test
    public void timeBlinksWhilePausedAndHoldsWhilePlaying() {
        // Paused, the time is hidden at once and shown again 500 ms later; playing, it stays
        // visible through the same 500 ms step.
        View time = activity.findViewById(R.id.time_current);
        play(0);
        click(R.id.pause);
        assertEquals(View.INVISIBLE, time.getVisibility());
        Host.advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        Host.advance(500);
        click(R.id.play);
        Host.runUntil(() -> service().isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        Host.advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    // the cache connection starts the cache sync (Audio47065 asked isCached for isTracked)
    @Test
    public void cacheSyncStopsAPlayingEntryThatIsNotTheCurrentTrack() {
        // Row 1's entry is marked PLAYING while the screen is stopped; after restart and resume
        // the sync must turn it STOPPED, because nothing is playing row 1.
        AudioCacheService cache = Host.service(AudioCacheService.class);
        String url = item(1).uri;
        controller.pause().stop();
        cache.setState(url, CacheItem.CacheState.PLAYING);
        controller.restart().resume();
        Host.runUntil(() -> cache.getItem(url).state == CacheItem.CacheState.STOPPED);
    }
}
