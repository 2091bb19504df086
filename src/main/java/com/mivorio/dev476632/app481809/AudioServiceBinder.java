/*
 * Hands a bound client its service through a weak reference, so holding the binder never keeps the
 * service alive; get() may return null.
 */
package com.mivorio.dev476632.app481809;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** What the app's services return from onBind: the bound client reads the service back from it. */
public class AudioServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceRef;

    public AudioServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
