/*
 * Holds the service only weakly, so service.get() can return null once the service is collected;
 * clients must check for that.
 */
package com.ixlerel.dev5820.app754579;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The local binder of AudioService and AudioCacheService: hands the bound service to its client. */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> service;

	public ServiceBinder(T service) {
		this.service = new WeakReference<T>(service);
	}
}
