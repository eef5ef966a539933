/*
 * Robolectric test that opens the Audio47064 screen and asks for track-info dialog 3 twice: once
 * for the first item of the screen's own playlist and once for a made-up asset item. Each request
 * must end with a showing dialog titled for that item and with m_pendingItem and m_pendingTask
 * both cleared. A third request, made with nothing pending, must end in the
 * unable_to_get_track_info toast. Host supplies the setup, the screen's controller, the looper
 * runs and the teardown.
 */
package com.mivorio.dev391844.app389807;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Audio47064 alone ends its track-info lookups through its own top-level classes Audio47064TrackInfoListener, Audio47064BasicTrackInfo and Audio47064TrackInfoFailure. */
@RunWith(RobolectricTestRunner.class)
public class Audio47064Test {
    private ActivityController<? extends Activity> controller;

    @After
    public void finish() {
        Host.finish(controller);
    }

    @Test
    public void trackInfoLookupsEndInTheDialogOrAToastWithNothingLeftPending() {
        Host.setUp();
        controller = Host.startScreen("Audio47064");
        final Audio47064 screen = (Audio47064) controller.get();
        // Takes an item from the screen's own playlist adapter, which is expected to carry artist
        // tags.
        AudioItem asset = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        AudioItem missing = new AudioItem("missing.mp3", "Missing", "", AudioItem.TrackType.ASSET);
        for (final AudioItem item : new AudioItem[] {asset, missing}) {
            screen.m_pendingItem = item;
            screen.showDialog(3);
            // Runs queued work until a showing dialog's title text equals the item's title.
            Host.runUntil(() -> {
                Dialog dialog = ShadowDialog.getLatestDialog();
                TextView title = dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.title_text) : null;
                return title != null && item.title.contentEquals(title.getText());
            });
            assertNull(screen.m_pendingItem);
            assertNull(screen.m_pendingTask);
            int artist = ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility();
            // Only the playlist item is expected to show an artist row; the made-up item hides it.
            assertEquals(item == asset ? View.VISIBLE : View.GONE, artist);
            screen.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it
        }
        // m_pendingItem was cleared by the loop, so this request has no item and must end in the
        // toast.
        screen.showDialog(3);
        Host.run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
