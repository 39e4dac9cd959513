/*
 * A Binder that carries only a weak reference to the service that created it.
 */
package net.calsazo.abdurrahmanalossi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. It holds the service weakly, so a screen that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
    /**
     * get() returns null once the service has been garbage collected, so callers must check for
     * it.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<>(service);
    }
}
