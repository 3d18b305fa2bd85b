/*
 * Runs queued download requests one by one on the IntentService worker thread, while cancels are
 * recorded as they arrive on the main thread. onStartCommand writes the cancel time for a URI into
 * cancelTimes before the request joins the queue, and onHandleIntent checks that map before
 * starting and again before every read. A request opens an HTTP connection, rejects non-200
 * answers and unwanted MIME types, streams the body into the target file, and sends throttled
 * PROGRESS events. Each event intent is built from the request by event(), so every broadcast
 * names the same URI, path and cache filename.
 */
package com.calvotro.beckygsongs.becky_g_music.beckyg;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, PROGRESS and
 * then DOWNLOADED, CANCELLED or ERROR locally, each with FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME. A cancelled or failed download deletes what it wrote.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.calvotro.beckygsongs.becky_g_music.beckyg.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = PREFIX + "FileDownloader.broadcast.";

    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** The least time between two PROGRESS broadcasts of one download. */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * URI to the TIMESTAMP of its last CANCEL. Written on the main thread when the CANCEL
     * arrives, read by the worker thread: a download requested at or before that time stops, or
     * never starts if still queued.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is handled here because the queue would only reach it after the running download
     * ends.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL without TIMESTAMP takes the current time, so it stops every download of that
        // URI requested up to now.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The CANCEL is still queued, and onHandleIntent then drops it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A request without TIMESTAMP counts as made at 0, so any cancel ever recorded for its URI
        // stops it.
        long requested = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (isCancelled(fromUri, requested)) {
            send(event(intent, "CANCELLED"));
            return;
        }
        send(event(intent, "DOWNLOADING"));

        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // Becomes true only once FileOutputStream has opened the file, so failures before that
        // point leave an existing file alone.
        boolean writing = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any other code, such as 404 or 206, goes to the ERROR broadcast with the code and
            // the server's message.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage()
                        + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null) {
                // Only the bare lowercase type is compared: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg", so the list must hold lowercase types without parameters.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + contentType + ": "
                            + fromUri);
                }
            }
            // This is -1 when the server sends no length, and then loaded == total never holds, so
            // PROGRESS comes only by interval.
            long total = connection.getContentLengthLong();
            long loaded = 0;
            // Starting at 0 makes now - lastProgressTime huge, so the first chunk always sends
            // PROGRESS.
            long lastProgressTime = 0;
            boolean cancelled;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                writing = true;
                byte[] buffer = new byte[8192];
                int count;
                // The cancel check runs before each read. When the loop ends at end of stream,
                // cancelled holds the last check, which was false.
                while (!(cancelled = isCancelled(fromUri, requested))
                        && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    loaded += count;
                    long now = System.currentTimeMillis();
                    // Example: chunks at 100, 300 and 700 ms after the first broadcast at 0 send
                    // at 700 only; the chunk that makes loaded equal total always sends, so the
                    // last PROGRESS shows the full size.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS || loaded == total) {
                        lastProgressTime = now;
                        Intent progress = event(intent, "PROGRESS");
                        progress.putExtra(EXTRA_PROGRESS_BYTES, loaded);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        send(progress);
                    }
                }
            }
            // The try-with-resources has closed both streams by here, so the partial file is
            // deleted after it is closed.
            if (cancelled) {
                file.delete();
                send(event(intent, "CANCELLED"));
            } else {
                Intent downloaded = event(intent, "DOWNLOADED");
                // AUTOPLAY and the play intent are passed on only with DOWNLOADED, never with
                // CANCELLED or ERROR.
                downloaded.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                if (playIntent != null) {
                    downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
                }
                send(downloaded);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Only a file this download began to write is deleted, never one that was there.
            if (writing) {
                file.delete();
            }
            Intent error = event(intent, "ERROR");
            // Some exceptions carry no message; toString then at least gives the exception class.
            error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
            send(error);
        } finally {
            if (connection != null) {
                // Runs on every path, including HTTP and content-type errors thrown before the
                // body is read.
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String uri, long requested) {
        Long cancelTime = uri != null ? cancelTimes.get(uri) : null;
        // Example: a cancel at 1000 stops a request made at 900 or 1000 but not a new one made at
        // 1100.
        return cancelTime != null && cancelTime >= requested;
    }

    /** A broadcast of the given event about the download that request asked for. */
    private Intent event(Intent request, String name) {
        Intent broadcast = new Intent(BROADCAST_PREFIX + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        broadcast.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
                request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return broadcast;
    }

    private void send(Intent broadcast) {
        // The broadcast reaches only receivers registered with LocalBroadcastManager in this app's
        // process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
