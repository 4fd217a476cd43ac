/*
 * Holds the service behind a WeakReference, so a client calling serviceReference.get() gets null
 * once the service has been collected.
 */
package com.bravenix.india.momohabbatein;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Clients read the service from
 * serviceReference; the reference is weak so a binder kept by the system does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
