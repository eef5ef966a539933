/*
 * Gets the app's display name: the manifest label resource when there is one, else the label the
 * package manager loads.
 */
package com.mivorio.dev391844.app389807;

import android.content.Context;

public final class AppNameResolver {

    private AppNameResolver() {
    }

    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        // labelRes is 0 when the manifest label is a literal string, so that case falls to
        // loadLabel.
        if (resId > 0)
            return context.getString(resId);
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
