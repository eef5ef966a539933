/*
 * Checks three pieces of view and image setup on their own: AspectRatioImageView sizing itself
 * from an XML attribute, ColumnGridLayoutManager choosing its column count from the list's width,
 * and Glide picking up its configuration from the manifest. Each test uses a plain Activity or the
 * application, so no app screen is started.
 */
package com.mivorio.dev391844.app389807;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void aspectRatioImageViewFitsItsWidthFromXmlAttributes() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // With fitMode width, a 200x100 image under an exact 400 px width must measure 400x200,
        // keeping its 2:1 ratio, which fits within the AT_MOST 1000 height.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, "width").build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void columnGridLayoutManagerFitsColumnsToTheListWidth() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        RecyclerView list = new RecyclerView(activity);
        root.addView(list, new FrameLayout.LayoutParams(480, ViewGroup.LayoutParams.MATCH_PARENT));
        // The 1 passed in is not the count the list ends with once it has been measured.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 1);
        list.setLayoutManager(manager);
        activity.setContentView(root);
        // Idling the main looper lets layout run, and the column count is expected to be worked
        // out by then.
        shadowOf(Looper.getMainLooper()).idle();
        // 160dp columns (settings.xml) in 480px at density 1
        assertEquals(3, manager.getSpanCount());
        // attached again, the count is worked out anew from the width, not from the last count
        root.removeView(list);
        root.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void glideFindsGlideConfigurationInTheManifest() throws Exception {
        // Glide's decode format is read by reflection; PREFER_ARGB_8888 shows that the
        // configuration module was found and applied.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
