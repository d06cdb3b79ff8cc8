package com.brivoro.AnimeRingtone;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache map stored in the app's private file FILENAME and registers it under that name
 * (AudioCacheService.putCacheMap), then broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA_FILENAME = "com.brivoro.AnimeRingtone.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.brivoro.AnimeRingtone.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/** Throws FileNotFoundException when there is no such file. */
	static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException {
		try (ObjectInputStream input = new ObjectInputStream(context.openFileInput(filename))) {
			return (AudioCacheMap) input.readObject();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result;

		try {
			AudioCacheService.putCacheMap(filename, read(this, filename));
			result = "LOADED";
		}
		catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | ClassNotFoundException | ClassCastException e) {
			e.printStackTrace();
			result = "ERROR";
		}

		Intent broadcastIntent = new Intent("com.brivoro.AnimeRingtone.AudioCacheLoader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
