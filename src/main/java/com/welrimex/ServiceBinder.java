/*
 * Lets a client in the same process call the service's methods directly after binding.
 */
package com.welrimex;

import android.os.Binder;

/** The binder a bound client gets, handing it the service itself. */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) { this.service = service; }

    public T getService() { return service; }
}
