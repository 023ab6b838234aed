/*
 * Gives clients of a local service a way back to the service object without holding it strongly.
 */
package com.prineRo;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. The reference is weak so a client holding the
 * binder does not keep a destroyed service alive.
 */
public class LocalServiceBinder<S> extends Binder {
    /**
     * get() returns null once the service has been collected, so every client must check the
     * result.
     */
    public final WeakReference<S> serviceReference;

    public LocalServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
