package com.mivorio.dev391844.app389807;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Audio47065's own slips: its blink methods had swapped bodies; its cache sync asked isCached for isTracked. */
@RunWith(RobolectricTestRunner.class)
public class Audio47065Test {
    private ActivityController<? extends Audio47065> controller;
    private Audio47065 screen;
    private AudioService service;

    @Before
    public void start() {
        Host.setUp();
        controller = (ActivityController<? extends Audio47065>) Host.startScreen("Audio47065");
        screen = controller.get();
        service = Host.service(AudioService.class);
    }

    private AudioItem item(int row) {
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    @Test
    public void timeBlinksWhilePausedAndHoldsWhilePlaying() {
        View time = screen.findViewById(R.id.time_current);
        Host.row(screen, 0).performClick();
        Host.runUntil(service::isPlaying);
        screen.findViewById(R.id.pause).performClick();
        Host.run();
        assertEquals(View.INVISIBLE, time.getVisibility());
        Host.advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        Host.advance(500);
        screen.findViewById(R.id.play).performClick();
        Host.runUntil(service::isPlaying);
        assertEquals(View.VISIBLE, time.getVisibility());
        Host.advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void cacheSyncStopsAPlayingEntryThatIsNotTheCurrentTrack() {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        String url = item(1).uri;
        controller.pause().stop();
        cache.setState(url, CacheItem.CacheState.PLAYING);
        controller.restart().resume();
        Host.runUntil(() -> cache.getItem(url).state == CacheItem.CacheState.STOPPED);
    }
}
