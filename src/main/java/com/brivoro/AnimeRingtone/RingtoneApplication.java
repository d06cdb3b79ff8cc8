package com.brivoro.AnimeRingtone;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the classes that are not handed one (NetworkUtils,
 * AudioCacheMap).
 */
public class RingtoneApplication extends Application {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	static Context getContext() {
		return context;
	}
}
