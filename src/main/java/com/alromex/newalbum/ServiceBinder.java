package com.alromex.newalbum;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's services return from onBind. Clients read the service through
 * serviceReference; a weak reference, so a bound client never keeps a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
