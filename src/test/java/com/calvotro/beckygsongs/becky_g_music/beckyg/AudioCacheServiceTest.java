/*
 * Tests AudioCacheService together with FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheMap, against a local HTTP server on an ephemeral port. The helper IntentServices are
 * built directly, and their onHandleIntent is called on the test thread. Idling the main looper
 * then delivers the status updates and local broadcasts they post. Each broadcast matching the
 * filter is recorded in arrival order and compared as action-plus-filename strings. tearDown
 * destroys the service and every helper, then stops the server.
 */
package com.calvotro.beckygsongs.becky_g_music.beckyg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Common prefix of the action and extra names; receivedActions strips it from actions.
     */
    private static final String P = "com.calvotro.beckygsongs.becky_g_music.beckyg.";
    /**
     * 20000 bytes, all set to 7 in setUp; every served body and every pre-written cache file uses
     * these same bytes.
     */
    private static final byte[] AUDIO = new byte[20000];

    private Application app;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private final List<ServiceController<?>> helpers = new ArrayList<>();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Collects every broadcast that matches the filter built in setUp, in the order received.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        Arrays.fill(AUDIO, (byte) 7);
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> respond(exchange, "audio/mpeg"));
        // Same body as /song.mp3 but declared as HTML, which the errors test expects to end in
        // ERROR.
        server.createContext("/page.mp3", exchange -> respond(exchange, "text/html; charset=utf-8"));
        server.start();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.DELETED");
        filter.addAction(P + "AudioCacheSaver.broadcast.SAVED");
        filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
        filter.addAction(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        filter.addAction(P + "AudioCacheLoader.broadcast.ERROR");
        // An intent matches a filter only if all of its categories are in the filter, so
        // broadcasts that carry CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
        for (ServiceController<?> helper : helpers) {
            helper.destroy();
        }
        server.stop(0);
    }

    /**
     * The declared length equals the body written; closing the body stream ends the exchange.
     */
    private static void respond(HttpExchange exchange, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, AUDIO.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(AUDIO);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Each helper is created and also remembered, so tearDown destroys it.
     */
    private <T extends android.app.Service> T helper(Class<T> cls) {
        ServiceController<T> helper = Robolectric.buildService(cls).create();
        helpers.add(helper);
        return helper.get();
    }

    /** Asks the service to download uri and returns the FileDownloader intent it started. */
    private Intent requestDownload(String uri) {
        // Clearing first makes the next started service the one this download request caused.
        shadowOf(app).clearStartedServices();
        assertTrue(service.download(uri));
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        return request;
    }

    /** Registers under key a map holding uri as downloaded, and writes its file. */
    private static File registerDownloaded(String key, String uri, String subPath) throws IOException {
        // First argument bounds how many items the map keeps (the size test uses 2 and sees the
        // oldest dropped); null means no drop listener.
        AudioCacheMap map = new AudioCacheMap(4, null);
        map.setSubPath(uri, subPath);
        map.setDownloaded(uri, true);
        // The path comes from the map itself, so the file sits exactly where the service will look
        // for it.
        File file = new File(map.getFilePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        // Registered before switchTo, so the service uses this in-memory map.
        AudioCacheService.registerCache(key, map);
        return file;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> receivedActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // Shows the action without the prefix, followed by the FILENAME extra; a broadcast
            // lacking it shows "null", as DELETED does.
            actions.add(intent.getAction().substring(P.length()) + " "
                    + intent.getStringExtra(P + "extra.FILENAME"));
        }
        return actions;
    }

    @Test
    public void downloadReachesDownloadedWithTheFileOnDisk() throws IOException {
        List<CacheItem.Status> statuses = new ArrayList<>();
        // Records each status in the order the service reports it.
        service.setStatusListener((uri, status) -> statuses.add(status));
        service.switchTo("download-test.cache");
        String uri = url("/song.mp3");

        helper(FileDownloader.class).onHandleIntent(requestDownload(uri));
        // Idling delivers the status changes the downloader posted to the main thread before they
        // are checked.
        idle();

        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertTrue(service.hasFile(uri));
        // The file is named after the URI's last path segment inside the cache directory.
        assertEquals(service.getCacheDirectory() + "/song.mp3", service.getFilePath(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertEquals(Arrays.asList(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING,
                CacheItem.Status.DOWNLOADED), statuses);
    }

    @Test
    public void refusedUnreachableAndCancelledDownloadsLeaveNoFile() throws IOException {
        service.switchTo("errors-test.cache");
        FileDownloader downloader = helper(FileDownloader.class);

        String page = url("/page.mp3");
        downloader.onHandleIntent(requestDownload(page));
        idle();
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertFalse(new File(service.getFilePath(page)).exists());

        // The socket is bound and closed at once, leaving a local port with nothing listening, so
        // the connection is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closedPort + "/gone.mp3";
        downloader.onHandleIntent(requestDownload(unreachable));
        idle();
        assertEquals(CacheItem.Status.ERROR, service.getItem(unreachable).status);
        assertFalse(new File(service.getFilePath(unreachable)).exists());

        // The server sends half the body, then the cancel arrives, then the rest.
        String slow = url("/slow.mp3");
        // cancelDownload starts a second FileDownloader intent, taken as `cancel`; both are held
        // until the server handler below is ready.
        Intent request = requestDownload(slow);
        service.cancelDownload(slow);
        Intent cancel = shadowOf(app).getNextStartedService();
        // The response declares 40000 bytes, sends the first 20000, delivers the cancel while
        // onHandleIntent is still reading, then sends the rest.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2 * AUDIO.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(AUDIO);
                body.flush();
                downloader.onStartCommand(cancel, 0, 2);
                body.write(AUDIO);
            }
        });
        downloader.onHandleIntent(request);
        idle();
        // The cancel arrives before the body is complete, and the download ends CANCELLED with no
        // partial file kept.
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(slow).status);
        assertFalse(new File(service.getFilePath(slow)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItemToReady() throws IOException {
        String uri = "http://127.0.0.1/kept.mp3";
        File file = registerDownloaded("delete-test.cache", uri, "kept.mp3");
        service.switchTo("delete-test.cache");
        // From here on, AsyncTasks the service executes run inline, so the deletion completes
        // within the call below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        assertTrue(service.deleteCachedFile(uri));
        idle();

        assertFalse(file.exists());
        assertFalse(service.hasFile(uri));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        // Exactly one DELETED broadcast, with no FILENAME extra; the URI travels in FROM_URI
        // instead.
        assertEquals(Arrays.asList("AudioCache.broadcast.DELETED null"), receivedActions());
        assertEquals(uri, received.get(0).getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void aFileAlreadyInTheCacheIsServedWithoutStayingInTheForeground() throws IOException {
        registerDownloaded("served-test.cache", "http://127.0.0.1/cached.mp3", "cached.mp3");
        service.switchTo("served-test.cache");
        // Cleared so the next started service is whatever the download call caused.
        shadowOf(app).clearStartedServices();

        // Already downloaded, so download still returns true and no FileDownloader appears.
        assertTrue(service.download("http://127.0.0.1/cached.mp3"));

        assertTrue(shadowOf(service).isForegroundStopped());
        // Releasing the foreground saves the changed map.
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("served-test.cache", save.getStringExtra(P + "extra.FILENAME"));
    }

    /**
     * A status set before any cache file is chosen must survive the first switchTo.
     */
    @Test
    public void itemsGatheredBeforeTheFirstSwitchAreKept() {
        String uri = "http://127.0.0.1/early.mp3";
        service.setItemStatus(uri, CacheItem.Status.ERROR);

        service.switchTo("first-switch.cache");

        assertTrue(service.isAvailable(uri));
        assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
    }

    @Test
    public void saverAndLoaderRoundTripTheMap() throws IOException {
        String a = "http://127.0.0.1/a.mp3";
        String b = "http://127.0.0.1/b.mp3";
        AudioCacheMap map = new AudioCacheMap(4, null);
        map.setSubPath(a, "a.mp3");
        map.setDownloaded(a, true);
        map.setProgressAndStatus(a, 100, CacheItem.Status.DOWNLOADED);
        map.setStatus(b, CacheItem.Status.ERROR);
        AudioCacheService.registerCache("roundtrip.cache", map);
        // Writes bytes that are not a saved map, so loading this file must fail.
        try (OutputStream out = app.openFileOutput("broken.cache", Context.MODE_PRIVATE)) {
            out.write("not a map".getBytes());
        }

        helper(AudioCacheSaver.class).onHandleIntent(
                new Intent().putExtra(P + "extra.FILENAME", "roundtrip.cache"));
        // Unregistering forces the loader to read the file back and register a new map, which
        // assertNotSame confirms.
        AudioCacheService.registerCache("roundtrip.cache", null);
        AudioCacheLoader loader = helper(AudioCacheLoader.class);
        loader.onHandleIntent(new Intent().putExtra(P + "extra.FILENAME", "roundtrip.cache"));
        // A missing file with MERGE_AND_DELETE set yields FILE_NOT_FOUND, and that broadcast
        // echoes the flag back.
        loader.onHandleIntent(new Intent().putExtra(P + "extra.FILENAME", "missing.cache")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        loader.onHandleIntent(new Intent().putExtra(P + "extra.FILENAME", "broken.cache"));
        // Broadcasts sent by the helpers are delivered only on this idle, in the order the
        // requests ran.
        idle();

        assertEquals(Arrays.asList("AudioCacheSaver.broadcast.SAVED roundtrip.cache",
                "AudioCacheLoader.broadcast.LOADED roundtrip.cache",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND missing.cache",
                "AudioCacheLoader.broadcast.ERROR broken.cache"), receivedActions());
        assertTrue(received.get(2).getBooleanExtra(P + "extra.MERGE_AND_DELETE", false));
        AudioCacheMap loaded = AudioCacheService.getCache("roundtrip.cache");
        assertNotSame(map, loaded);
        CacheItem item = loaded.getItem(a);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(100, item.progress);
        assertTrue(item.downloaded);
        assertEquals("a.mp3", item.subPath);
        assertEquals(CacheItem.Status.ERROR, loaded.getStatus(b));
        // b was only given a status, so it comes back without being downloaded.
        assertFalse(loaded.isDownloaded(b));
    }

    @Test
    public void aLoadOfTheFileBeingSavedWaitsForTheSave() {
        AudioCacheService.registerCache("first.cache", new AudioCacheMap(4, null));
        service.switchTo("first.cache");
        service.switchTo("second.cache");
        // Whatever the two switches started is discarded, so only what the load request causes
        // remains to be seen.
        shadowOf(app).clearStartedServices();

        service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE")
                .putExtra(P + "extra.FILENAME", "first.cache"), 0, 1);
        // While first.cache has a save pending, the load request starts nothing.
        assertEquals(null, shadowOf(app).getNextStartedService());

        helper(AudioCacheSaver.class).onHandleIntent(
                new Intent().putExtra(P + "extra.FILENAME", "first.cache"));
        idle();
        // Once the saver finishes and the looper idles, the held load of first.cache is started.
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
        assertEquals("first.cache", load.getStringExtra(P + "extra.FILENAME"));
    }

    @Test
    public void aFullMapDropsTheOldestItemAndDeletesItsFile() throws IOException {
        List<String> reports = new ArrayList<>();
        // Room for two items; the listener records uri, file path and whether the file was deleted
        // for each dropped item.
        AudioCacheMap map = new AudioCacheMap(2,
                (uri, path, deleted) -> reports.add(uri + " " + path + " " + deleted));
        String oldest = "http://127.0.0.1/one.mp3";
        map.setSubPath(oldest, "one.mp3");
        map.setDownloaded(oldest, true);
        File file = new File(map.getFilePath(oldest));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        map.setStatus("http://127.0.0.1/two.mp3", CacheItem.Status.READY);

        // A third item overflows the limit of 2, so one.mp3, the first added, is dropped and its
        // file deleted.
        map.setStatus("http://127.0.0.1/three.mp3", CacheItem.Status.QUEUED);

        assertFalse(map.contains(oldest));
        assertTrue(map.contains("http://127.0.0.1/two.mp3"));
        assertTrue(map.contains("http://127.0.0.1/three.mp3"));
        assertFalse(file.exists());
        assertEquals(Arrays.asList(oldest + " " + file.getPath() + " true"), reports);
    }
}
