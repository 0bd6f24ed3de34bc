/*
 * Wraps a service in a Binder so a local client can reach it through serviceReference.
 */
package com.prideno.a_zaman;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself; the reference lets the service go when it is destroyed. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
