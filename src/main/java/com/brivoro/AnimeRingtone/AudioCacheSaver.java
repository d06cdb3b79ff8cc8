/*
 * Writes a registered cache map to the app's private file of the same name, off the main thread.
 * onStartCommand puts the service in the foreground, serializes the map into a byte-array extra
 * and queues the intent. onHandleIntent later writes those bytes on the worker and broadcasts the
 * result with the filename. If no map is registered or serialization fails, the extra is absent
 * and the result is ERROR.
 */
package com.brivoro.AnimeRingtone;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.putCacheMap) to the app's
 * private file of that name, then broadcasts SAVED or ERROR. The map is turned into bytes in
 * onStartCommand, on the main thread that changes it, and written on the worker.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA_FILENAME = "com.brivoro.AnimeRingtone.extra.FILENAME";
	/**
	 * Carries the serialized map from onStartCommand to onHandleIntent on the same intent.
	 */
	private static final String EXTRA_DATA = "com.brivoro.AnimeRingtone.AudioCacheSaver.extra.DATA";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** Started with startForegroundService, so it must call startForeground. */
	static void startInForeground(Service service) {
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
			.setContentTitle(service.getString(R.string.status_saving))
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setOngoing(true)
			.build();
		// The notification id comes from the resources, so each service that calls this shares one
		// foreground notification.
		service.startForeground(R.id.audio_cache_notification, notification);
	}

	static byte[] toBytes(AudioCacheMap cacheMap) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream before toByteArray flushes its buffered data, so the array holds the
		// whole object.
		try (ObjectOutputStream output = new ObjectOutputStream(bytes)) {
			output.writeObject(cacheMap);
		}
		return bytes.toByteArray();
	}

	static void write(Context context, String filename, byte[] data) throws IOException {
		// MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
		try (OutputStream output = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			output.write(data);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called first, on every path, even when no map is registered.
		startInForeground(this);
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(intent.getStringExtra(EXTRA_FILENAME));
		if (cacheMap != null) {
			try {
				// The map is serialized here, not on the worker, so the bytes show its state at
				// the time of the request.
				intent.putExtra(EXTRA_DATA, toBytes(cacheMap));
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The superclass queues the intent, now carrying the data, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		byte[] data = intent.getByteArrayExtra(EXTRA_DATA);
		// Stays ERROR unless the write completes.
		String result = "ERROR";

		if (data != null) {
			try {
				write(this, filename, data);
				result = "SAVED";
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		Intent broadcastIntent = new Intent("com.brivoro.AnimeRingtone.AudioCacheSaver.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
