package com.lordenia.gims.sans.net;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the clients that bind it.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Clients hold the binder, but only weakly the service. get() returns null once the service
     * has been collected.
     */
    final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
