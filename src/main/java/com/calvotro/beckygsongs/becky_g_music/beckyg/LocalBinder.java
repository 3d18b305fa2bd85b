package com.calvotro.beckygsongs.becky_g_music.beckyg;

import android.os.Binder;

/**
 * Hands a bound client the service itself; only for clients in the same process.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    /**
     * The very object given to the constructor, with no copy made.
     */
    public T getService() {
        return service;
    }
}
