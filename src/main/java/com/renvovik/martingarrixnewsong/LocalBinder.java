package com.renvovik.martingarrixnewsong;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; clients in the same process take the service
 * itself from serviceRef.
 */
public class LocalBinder<T> extends Binder
{
	/**
	 * Weak, so a client that keeps the binder does not keep the service alive. get() can return
	 * null.
	 */
	public final WeakReference<T> serviceRef;

	public LocalBinder(T service)
	{
		serviceRef = new WeakReference<>(service);
	}
}
