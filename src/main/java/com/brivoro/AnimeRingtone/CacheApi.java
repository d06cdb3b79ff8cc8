/*
 * Declares the calls a bound client uses to read and change cache entries and to start or cancel
 * downloads, leaving how they are carried out to the implementing service.
 */
package com.brivoro.AnimeRingtone;

import android.app.PendingIntent;

/**
 * What a bound client asks of the audio cache. Keys are the download URLs.
 */
public interface CacheApi {
	CacheItem getCacheItem(String key);

	boolean isTracked(String key);

	boolean hasFile(String key);

	String getFilePath(String key);

	String getFileName(String key);

	boolean delete(String key);

	void setItemStatus(String key, CacheItem.Status status);

	void setItemValue(String key, int value);

	void setItemValue(String key, int value, CacheItem.Status setStatus);

	void setItemFlag(String key, boolean flag);

	String getCacheDirectory();

	boolean download(String downloadUri);

	boolean startDownload(String downloadUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	void cancelDownload(String downloadUri);
}
