package com.cyrevik.samir_albashiri;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service; the weak reference does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service has been garbage collected, so callers must check it.
     */
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
