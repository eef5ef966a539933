/*
 * Reads grid layout resources: whether the column count is automatic, and the column width in
 * pixels, which getDimension converts from the resource's unit.
 */
package com.mivorio.dev391844.app389807;

import android.content.Context;

public final class GridSettings {

    private GridSettings() {
    }

    public static boolean isAutoColumns(Context context) {
        return context.getResources().getBoolean(R.bool.grid_auto_columns);
    }

    public static float getColumnWidth(Context context) {
        return context.getResources().getDimension(R.dimen.grid_column_width);
    }
}
