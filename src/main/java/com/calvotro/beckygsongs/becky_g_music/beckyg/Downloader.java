package com.calvotro.beckygsongs.becky_g_music.beckyg;

/**
 * Gets one URI's file through the bound cache service and tells its listener once: finished with
 * the file's path, or an error followed by a finish without a path. The cache's status changes
 * are passed to it by its owner.
 */
final class Downloader implements CacheService.StatusListener {

    interface DownloadListener {
        void onDownloadFinished(DownloadResult result);

        /** cause: -1 download refused, -2 cancelled, -3 failed. */
        void onDownloadError(String uri, int cause);
    }

    private final CacheService cacheService;
    private final DownloadListener listener;
    /**
     * Set by download. Status changes for any other URI are ignored.
     */
    private String uri;
    /**
     * Set before the listener is called, so the listener hears of a URI once and later changes are
     * dropped.
     */
    private boolean finished;

    Downloader(CacheService cacheService, DownloadListener listener) {
        this.cacheService = cacheService;
        this.listener = listener;
    }

    /**
     * Asks the cache for the file; a file already cached is reported through the READY status
     * change, so the owner must pass changes on before this is called.
     */
    void download(String uri) {
        this.uri = uri;
        // overwrite is false, so a file already cached is kept and comes back as a READY change.
        // No autoplay and no play intent.
        if (!cacheService.requestDownload(uri, false, false, null)) {
            fail(-1);
        }
    }

    @Override
    public void onStatusChanged(String uri, CacheItem.Status status) {
        if (finished || !uri.equals(this.uri)) {
            return;
        }
        switch (status) {
            // READY counts as finished, since that is what a URI already cached reports.
            case READY:
            case DOWNLOADED:
                finished = true;
                listener.onDownloadFinished(new DownloadResult(uri, cacheService.getFilePath(uri)));
                break;
            case CANCELLED:
                fail(-2);
                break;
            case ERROR:
                fail(-3);
                break;
            default:
                break;
        }
    }

    /**
     * Always an error first and then a finish with a null path.
     */
    private void fail(int cause) {
        finished = true;
        listener.onDownloadError(uri, cause);
        listener.onDownloadFinished(new DownloadResult(uri, null));
    }
}
