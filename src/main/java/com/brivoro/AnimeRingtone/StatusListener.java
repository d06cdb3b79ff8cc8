package com.brivoro.AnimeRingtone;

/**
 * Told each status change of a cache entry, by its key.
 */
public interface StatusListener {
	void onStatusChanged(String filename, CacheItem.Status status);
}
