package com.calvotro.beckygsongs.becky_g_music.beckyg;

/**
 * What a Downloader got for a URI: the path of its file, or null when the download failed.
 */
final class DownloadResult {
    final String uri;
    /**
     * Null only when the download failed; Downloader sends it right after onDownloadError.
     */
    final String path;

    DownloadResult(String uri, String path) {
        this.uri = uri;
        this.path = path;
    }
}
