package com.mivorio.dev391844.app389807;

import android.app.Activity;
import android.app.Dialog;
import android.view.ContextMenu;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Scratch65Test {
    @Test
    public void starts() {
        Host.setUp();
        Activity a = Host.startScreen("Audio47065").get();
        for (int row = 0; row < 3; row++) {
            ContextMenu menu = new ContextMenuBuilder(a);
            Host.row(a, row).createContextMenu(menu);
            System.out.println("item " + menu.getItem(0).getTitle() + " g" + menu.getItem(0).getGroupId() + " id" + menu.getItem(0).getItemId());
            a.onContextItemSelected(menu.getItem(0));
            System.out.println("after select latest=" + ShadowDialog.getLatestDialog() + " pending=" + ((Audio47065) a).pendingItem + " task=" + ((Audio47065) a).metadataTask);
            for (int k = 0; k < 30; k++) { Host.advance(100); try { Thread.sleep(100);} catch (Exception e) {} }
            Dialog d = ShadowDialog.getLatestDialog();
            System.out.println("ROW " + row + " dialog=" + d + " showing=" + (d != null && d.isShowing()) + " toast=" + ShadowToast.getTextOfLatestToast());
            if (d != null) {
                TextView t = d.findViewById(R.id.title_text);
                System.out.println("  title=" + (t == null ? null : t.getText()));
                TextView ar = d.findViewById(R.id.artist_text);
                System.out.println("  artist=" + (ar == null ? null : ar.getText() + " vis " + ar.getVisibility()));
                TextView sc = d.findViewById(R.id.shoutcast_text);
                System.out.println("  shout=" + (sc == null ? null : sc.getText() + " vis " + sc.getVisibility()));
                Audio47065 x = (Audio47065) a;
                System.out.println("  fields " + x.trackInfoTitle + " / " + x.trackInfoArtist + " / " + x.trackInfoShoutcast + " showing=" + x.showingTrackInfo + " pend=" + x.pendingItem + " toast=" + ShadowToast.shownToastCount());
                try { java.lang.reflect.Field f = Audio47065.class.getDeclaredField("trackInfoView"); f.setAccessible(true); android.view.View v = (android.view.View) f.get(x);
                System.out.println("  tiv title=" + ((TextView) v.findViewById(R.id.title_text)).getText() + " same=" + (v.findViewById(R.id.title_text) == d.findViewById(R.id.title_text)) + " attached=" + v.isAttachedToWindow()); } catch (Exception e) { throw new RuntimeException(e); }
                d.dismiss();
            }
        }
    }
}
