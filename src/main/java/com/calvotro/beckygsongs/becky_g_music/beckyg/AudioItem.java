package com.calvotro.beckygsongs.becky_g_music.beckyg;

/**
 * One track of a playlist.
 */
public class AudioItem {

    /**
     * title is what the grid row and the player's notification show; location also keys the track
     * in the audio cache.
     */
    public String title;
    /** What is played or downloaded: a URL or a file path. */
    public String location;
    public String description;
    /** Tells how the track is handled, e.g. "file" (downloaded) or "stream". */
    public String type;

    public AudioItem(String title, String location, String description, String type) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.type = type;
    }
}
