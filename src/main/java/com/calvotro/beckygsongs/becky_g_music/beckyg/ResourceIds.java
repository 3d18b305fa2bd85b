package com.calvotro.beckygsongs.becky_g_music.beckyg;

/**
 * Resource ids the views read under their own names.
 */
final class ResourceIds {

    private ResourceIds() {
    }

    static final class Styleable {
        /** The attributes of SlidingPanel, as aapt makes them from its declare-styleable. */
        static final int[] SlidingPanel = R.styleable.SlidingPanel;

        private Styleable() {
        }
    }
}
