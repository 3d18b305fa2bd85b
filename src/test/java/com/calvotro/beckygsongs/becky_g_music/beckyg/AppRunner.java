/*
 * Drives the whole app under Robolectric for the other tests. The constructor makes bindService
 * hand back the binder of the already created cache service and runs AsyncTasks inline. start()
 * then sets up the screen and drains every started service. The tests call runServices again after
 * each action that may start more, read titles while the screen is up, and finish with stop(). The
 * screen, the cache controller and the started list stay shared across those calls.
 */
package com.calvotro.beckygsongs.becky_g_music.beckyg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app as the system would: the player screen, the AudioCacheService it binds, and each
 * IntentService it (or they) start, on the test thread; AsyncTasks run when executed.
 */
final class AppRunner {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
    /** The intents of started services that are not IntentServices, in order. */
    final List<Intent> started = new ArrayList<>();
    ActivityController<Audioplayer_1585444085_ddf95e5dde> screen;

    AppRunner() {
        // Any bind to AudioCacheService now gets this `cache` instance's binder, so the screen and
        // the tests see the same service object.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        // Executing with Runnable::run runs each task's background work on the calling thread, so
        // no real worker threads are involved.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    Audioplayer_1585444085_ddf95e5dde start() throws Exception {
        screen = Robolectric.buildActivity(Audioplayer_1585444085_ddf95e5dde.class).setup();
        runServices();
        return screen.get();
    }

    /** Handles every started IntentService's intent until none is left; others go to started. */
    @SuppressWarnings("unchecked")
    void runServices() throws Exception {
        // Idling first issues any start requests the screen's setup posted to the main looper
        // before the queue is polled.
        idle();
        // Each pass ends with an idle, so services started while handling an intent, or by results
        // it posted, join the queue. The loop stops only when no started intent is left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (!IntentService.class.isAssignableFrom(type)) {
                started.add(intent);
                continue;
            }
            ServiceController<? extends Service> service =
                    Robolectric.buildService((Class<? extends Service>) type, intent).create();
            // getDeclaredMethod looks only at the class itself, so the started class must declare
            // onHandleIntent directly; the method is protected, hence setAccessible.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service.get(), intent);
            // A new service instance is built, used for one intent and destroyed, as the system
            // would for a single start.
            service.destroy();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only views the grid has laid out as children are read, in child order.
     */
    List<String> titles() {
        RecyclerView grid = screen.get().findViewById(R.id.tracks);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    void stop() {
        screen.destroy();
        cache.destroy();
        // Clearing the static registry entry makes the next runner load the map afresh instead of
        // reusing this one.
        AudioCacheService.registerCache(Audioplayer_1585444085_ddf95e5dde.CACHE_FILE, null);
    }
}
