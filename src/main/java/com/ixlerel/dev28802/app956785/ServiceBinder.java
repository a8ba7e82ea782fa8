/*
 * The service is held weakly, so a kept binder does not keep the service alive; once the service
 * is collected, serviceReference.get() returns null.
 */
package com.ixlerel.dev28802.app956785;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands out: a reference to the service itself.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
