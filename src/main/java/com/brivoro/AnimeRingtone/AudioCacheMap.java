package com.brivoro.AnimeRingtone;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries by key (download URL), oldest first. Past maxSize entries the eldest is
 * dropped and its file deleted, which the DeleteListener is told. The listeners are not saved
 * with the map.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {
	private static final long serialVersionUID = 1L;

	public interface DeleteListener {
		void onFileDeleted(String key, String path, boolean success);
	}

	/** Stands for "no map"; nothing is put into it. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public transient StatusListener statusListener;
	public transient DeleteListener deleteListener;

	private final int maxSize;

	public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
		if (size() <= maxSize) return false;

		String path = eldest.getValue().path;
		if (path != null && path.length() > 0) {
			File file = new File(path);
			boolean success = !file.exists() || file.delete();
			if (deleteListener != null) deleteListener.onFileDeleted(eldest.getKey(), path, success);
		}
		return true;
	}

	/** The entry for key, made and added when there is none. */
	private CacheItem entry(String key) {
		CacheItem item = get(key);
		if (item == null) {
			item = CacheItem.empty();
			put(key, item);
		}
		return item;
	}

	/** An untracked key gives an empty item, which is not added. */
	public CacheItem getItem(String key) {
		CacheItem item = get(key);
		return (item != null) ? item : CacheItem.empty();
	}

	public boolean isTracked(String key) {
		return containsKey(key);
	}

	public boolean hasFile(String key) {
		return getItem(key).flag;
	}

	public String getFilePath(String key) {
		return getItem(key).path;
	}

	public String getFileName(String key) {
		return new File(getFilePath(key)).getName();
	}

	public CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	public void setFlag(String key, boolean flag) {
		entry(key).flag = flag;
	}

	public void setValue(String key, int value) {
		entry(key).value = value;
	}

	public void setFilePath(String key, String path) {
		entry(key).path = path;
	}

	public void setStatus(String key, CacheItem.Status status) {
		entry(key).status = status;
		if (statusListener != null) statusListener.onStatusChanged(key, status);
	}

	public void setValueWithStatus(String key, int value, CacheItem.Status status) {
		setValue(key, value);
		setStatus(key, status);
	}

	public String getDirectory() {
		return new File(RingtoneApplication.getContext().getCacheDir(), "audio").getAbsolutePath();
	}

	/** A new path in the directory each call, keeping the extension of the key's file name. */
	public String generateFilePath(String key) {
		String name = key.substring(key.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return new File(getDirectory(), UUID.randomUUID() + ((dot >= 0) ? name.substring(dot) : "")).getAbsolutePath();
	}

	/** The entries of other replace those of this map under the same key. */
	public void merge(AudioCacheMap other) {
		putAll(other);
	}
}
