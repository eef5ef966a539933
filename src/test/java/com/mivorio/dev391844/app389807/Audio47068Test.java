package com.mivorio.dev391844.app389807;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio47068's autoplay guard asked isPreparing() where "service idle" (isStopped()) is meant. */
@RunWith(RobolectricTestRunner.class)
public class Audio47068Test {

    @Test
    public void autoPlayTrackOfTheStartIntentPlaysOnAnIdleService() {
        Host.setUp();
        Activity screen = Host.start(new Intent(Host.app(), Audio47068.class).putExtra("AutoPlayTrack", 1)).get();
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1);
        AudioService service = Host.service(AudioService.class);
        Host.runUntil(() -> service.isPlaying() && service.getCurrentItem() == item);
    }
}
