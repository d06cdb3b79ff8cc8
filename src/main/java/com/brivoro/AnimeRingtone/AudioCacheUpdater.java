package com.brivoro.AnimeRingtone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a download that finished for a cache file other than the current one.
 * KEY is marked downloaded at PATH in the stored file AUDIO_CACHE_FILENAME (a new map when there is
 * none) and the file saved again. SAVED or ERROR carries the request's extras back (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
	private static final String ACTION_SET_DOWNLOADED = "com.brivoro.AnimeRingtone.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String EXTRA = "com.brivoro.AnimeRingtone.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.startInForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String result = "ERROR";

		if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
			String key = intent.getStringExtra(EXTRA + "KEY");
			AudioCacheMap cacheMap;

			try {
				try {
					cacheMap = AudioCacheLoader.read(this, filename);
				}
				catch (FileNotFoundException e) {
					cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
				cacheMap.setFilePath(key, intent.getStringExtra(EXTRA + "PATH"));
				cacheMap.setFlag(key, true);
				cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
				AudioCacheSaver.write(this, filename, AudioCacheSaver.toBytes(cacheMap));
				result = "SAVED";
			}
			catch (IOException | ClassNotFoundException | ClassCastException e) {
				e.printStackTrace();
			}
		}

		Intent broadcastIntent = new Intent("com.brivoro.AnimeRingtone.AudioCacheUpdater.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
