package com.brivoro.AnimeRingtone;

import java.io.Serializable;

/**
 * One cache entry: the local path of its file, whether the file is there (flag), a value the
 * client may set, and the download status.
 */
public class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String path = "";
	public boolean flag;
	public int value;
	public Status status = Status.READY;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
