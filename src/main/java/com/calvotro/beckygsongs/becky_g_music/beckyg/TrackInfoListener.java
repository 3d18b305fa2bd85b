package com.calvotro.beckygsongs.becky_g_music.beckyg;

/**
 * Gets the tags TrackInfo looked up, or null when the file could not be read; called on the main
 * thread.
 */
interface TrackInfoListener {
    /**
     * Called once for each TrackInfo.lookUp, after its background read ends.
     */
    void onTrackInfo(TrackInfo info);
}
