/*
 * Theme lookups: resolves an attribute to a resource id, layers a style over a copy of a context's
 * theme, and reads colours. Each lookup has a fallback for a missing attribute.
 */
package com.mivorio.dev391844.app389807;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        // 0 means the attribute did not resolve.
        return 0;
    }

    public static Resources.Theme obtainTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying the current theme first means themeRes overrides only the attributes it sets,
        // and force=true makes it win over values already there.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme;
    }

    public static int getActiveColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    public static int getInactiveColor(Resources.Theme theme, int activeColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Keeps RGB and scales only alpha: opaque white 0xFFFFFFFF with disabledAlpha 0.5 gives
        // round(127.5)=128, so 0x80FFFFFF.
        return (activeColor & 0x00ffffff) | (Math.round(Color.alpha(activeColor) * alpha) << 24);
    }

    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        // -1 is 0xFFFFFFFF, opaque white, so a missing attribute reads the same as white.
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }
}
