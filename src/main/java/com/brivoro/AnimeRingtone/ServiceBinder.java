package com.brivoro.AnimeRingtone;

import android.os.Binder;

/**
 * The binder a local service returns from onBind, handing the service itself to its clients.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
