package com.calvotro.beckygsongs.becky_g_music.beckyg;

import android.content.Context;

/**
 * Layout choices read from resources, so they can differ by screen size.
 */
final class LayoutUtils {

    private LayoutUtils() {
    }

    static boolean isGridLayout(Context context) {
        // Can differ per configuration through resource qualifiers.
        return context.getResources().getBoolean(R.bool.grid_layout);
    }

    /** The width a grid column aims at, in pixels. */
    static int getColumnWidth(Context context) {
        // Rounded to whole pixels for the current density.
        return context.getResources().getDimensionPixelSize(R.dimen.column_width);
    }
}
