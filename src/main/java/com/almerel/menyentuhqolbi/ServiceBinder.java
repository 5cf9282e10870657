package com.almerel.menyentuhqolbi;

import android.os.Binder;

import java.lang.ref.WeakReference;

// The binder a bound service hands out: it holds its service weakly.
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
