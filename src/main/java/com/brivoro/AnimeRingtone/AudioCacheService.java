/*
 * Keeps an in-memory cache map of downloaded audio files keyed by download URI, runs downloads for
 * it, and moves the map to and from named cache files through separate saver, loader and updater
 * services. Work arrives through onStartCommand actions or the CacheApi methods. Helper services
 * report back by local broadcast, and four inner receivers, registered in onCreate and
 * unregistered in onDestroy, handle those reports. Shared state ties it together: the active map
 * and its filename, the saving, loading and queued filenames that stop duplicate work, and the
 * pending set and active counter that control the foreground notification. Change and save
 * timestamps decide whether the map needs saving; maps are handed between components through a
 * static registry keyed by filename.
 */
package com.brivoro.AnimeRingtone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheApi {
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind, rather than onBind, when clients bind
		// again after all have unbound.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder holding this service instance.
		return new ServiceBinder<>(this);
	}

	/**
	 * URIs whose download was started here or was seen to begin, and whose end has not yet been
	 * handled. The set is null whenever it is empty, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of startForegroundNotification calls not yet matched by decrementActive; the
	 * foreground notification is removed when this falls to zero.
	 */
	private int activeDownloads;

	/**
	 * Assigned in onCreate; every broadcast helper and receiver registration goes through it, so
	 * none of them can run before onCreate.
	 */
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Receives each status change after the STATUS_CHANGE broadcast, if it is non-null.
	 */
	private StatusListener statusListener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Cache file whose map is currently active; empty until activateCache runs. Downloads are
	 * tagged with it, so receivers can tell results for the active file apart from results for
	 * other files.
	 */
	private String currentFilename = "";
	/**
	 * File to load once the running save ends; the saver receiver starts it, and startLoader or a
	 * matching load clears it.
	 */
	private String queuedFilename = "";
	/**
	 * File whose save is in progress, or empty. startSaver refuses a second save of the same name,
	 * and saver broadcasts for any other name are ignored.
	 */
	private String savingFilename;
	/**
	 * File whose plain load is in progress, or empty; startLoader uses it to drop repeated
	 * requests, and loader broadcasts are matched against it.
	 */
	private String loadingFilename;
	/**
	 * Set to savingStartTime when a save completes. Example: a save starts at t=1000 and a status
	 * changes at t=1005; after SAVED, 1005 > 1000, so the map still counts as changed.
	 */
	private long lastSaveTime;
	private long savingStartTime;
	/**
	 * Stamped on every status change and every completed load, so the next saveIfChanged writes
	 * the map.
	 */
	private long lastChangeTime;

	/**
	 * Static, so it outlives service instances in the process; created lazily as a
	 * ConcurrentHashMap on the first put.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;


	/**
	 * A null map removes the entry for that name; a null or empty name is ignored, so no map is
	 * ever stored under an empty key.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
		if (filename == null || filename.length() <= 0) return;
		if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
		if (cacheMaps == null) return;
		if (cacheMap != null) cacheMaps.put(filename, cacheMap);
		else cacheMaps.remove(filename);
	}

	/**
	 * Returns null for an empty name or before any map was registered.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename == null || filename.length() <= 0) return null;
		return cacheMaps != null ? cacheMaps.get(filename) : null;
	}

	/**
	 * Turns the map's deletion results into a DELETED broadcast, or an ERROR broadcast whose
	 * message names the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onFileDeleted(String key, String path, boolean success) {
			if (success) broadcastDeleted(key, path);
			else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Built when the service object is constructed, before onCreate; onCreate replaces it only if
	 * it is null or AudioCacheMap.EMPTY.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	/**
	 * Stamping lastChangeTime here is what makes saveIfChanged see a change. The broadcast carries
	 * the status as its enum name and the key under the FILE extra.
	 */
	private StatusListener statusBroadcaster = new StatusListener() {
		@Override
		public final void onStatusChanged(String filename, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();

			Intent intent;
			intent = new Intent();
			intent.setAction("com.brivoro.AnimeRingtone.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.brivoro.AnimeRingtone.extra.STATUS", status.name());
			intent.putExtra("com.brivoro.AnimeRingtone.extra.FILE", filename);
			localBroadcastManager.sendBroadcast(intent);

			if (statusListener != null) statusListener.onStatusChanged(filename, status);
		}
	};

	/**
	 * Size passed to every AudioCacheMap this class creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Writes a "notfound_<filename>" flag to the service's private preferences; queueLoad reads it
	 * and never queues that file again. apply() commits asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) return;

		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
		if (prefs == null) return;
		editor = prefs.edit();
		if (editor == null) return;
		editor.putBoolean("notfound_" + filename, true);
		editor.apply();
	}

	/**
	 * Built once and reused, so progress updates change the same builder. Its channel id matches
	 * the channel created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Each call raises the counter, but all calls share one notification id, so the notification
	 * is replaced rather than stacked.
	 */
	private void startForegroundNotification(Notification notification) {
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * False when nothing is pending or the URI is null.
	 */
	final boolean isPendingDownload(String fromUri) {
		return (pendingDownloads == null || fromUri == null) ? false : pendingDownloads.contains(fromUri);
	}

	private void addPendingDownload(String downloadUri) {
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(downloadUri);
	}

	private void removePendingDownload(String downloadUri) {
		if (pendingDownloads == null) return;
		pendingDownloads.remove(downloadUri);
		// Dropping the empty set keeps the invariant that pendingDownloads is null when nothing is
		// pending.
		if (pendingDownloads.isEmpty()) pendingDownloads = null;
	}

	private boolean isChangedSinceSave() {
		// Strictly greater, so a change stamped in the same millisecond that a save started is
		// treated as saved.
		return lastChangeTime > lastSaveTime;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26; this one is low importance, hidden on the
		// lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		// Attaching the broadcaster here means status changes made through the map are stamped and
		// broadcast.
		cacheMap.statusListener = statusBroadcaster;

		IntentFilter downloaderIntentFilter;
		IntentFilter saverIntentFilter;
		IntentFilter loaderIntentFilter;
		IntentFilter updaterIntentFilter;

		// Each receiver is registered only when its field is null, so repeated onCreate runs do
		// not register duplicates.
		if (downloaderReceiver == null) {
			downloaderIntentFilter = new IntentFilter("com.brivoro.AnimeRingtone.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction("com.brivoro.AnimeRingtone.FileDownloader.broadcast.DOWNLOADING");
			downloaderIntentFilter.addAction("com.brivoro.AnimeRingtone.FileDownloader.broadcast.PROGRESS");
			downloaderIntentFilter.addAction("com.brivoro.AnimeRingtone.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("com.brivoro.AnimeRingtone.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
		}

		if (saverReceiver == null) {
			saverIntentFilter = new IntentFilter("com.brivoro.AnimeRingtone.AudioCacheSaver.broadcast.SAVED");
			saverIntentFilter.addAction("com.brivoro.AnimeRingtone.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction("com.brivoro.AnimeRingtone.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
				// Starting with an empty name means no save counts as running, so the first
				// startSaver is not skipped.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			loaderIntentFilter = new IntentFilter("com.brivoro.AnimeRingtone.AudioCacheLoader.broadcast.LOADED");
			loaderIntentFilter.addAction("com.brivoro.AnimeRingtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderIntentFilter.addAction("com.brivoro.AnimeRingtone.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction("com.brivoro.AnimeRingtone.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			updaterIntentFilter = new IntentFilter("com.brivoro.AnimeRingtone.AudioCacheUpdater.broadcast.SAVED");
			updaterIntentFilter.addAction("com.brivoro.AnimeRingtone.AudioCacheUpdater.broadcast.CANCELLED");
			updaterIntentFilter.addAction("com.brivoro.AnimeRingtone.AudioCacheUpdater.broadcast.ERROR");
			updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		String filename;

		// The action string selects the command; START and SET_ITEM only ensure that the service
		// is running.
		action = intent.getAction();

		if (action.equals("com.brivoro.AnimeRingtone.AudioCache.action.START")) {}
		else if (action.equals("com.brivoro.AnimeRingtone.AudioCache.action.SAVE_CACHE")) {
			filename = intent.getStringExtra("com.brivoro.AnimeRingtone.extra.FILENAME");
			// A missing or empty FILENAME falls back to the active file; if both are empty,
			// startSaver returns without saving.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;

			// With ONLY_IF_CHANGED true, the save happens only if something changed after the last
			// completed save started.
			if (!intent.getBooleanExtra("com.brivoro.AnimeRingtone.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave()) {
				saveCache(filename);
			}
		}
		else if (action.equals("com.brivoro.AnimeRingtone.AudioCache.action.LOAD_CACHE")) {
			filename = intent.getStringExtra("com.brivoro.AnimeRingtone.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;

			startLoader(filename);
		}
		else if (action.equals("com.brivoro.AnimeRingtone.AudioCache.action.SET_ITEM")) {}
		else if (action.equals("com.brivoro.AnimeRingtone.AudioCache.action.DOWNLOAD")) {
			startDownload(
				intent.getStringExtra("com.brivoro.AnimeRingtone.extra.FROM_URI"),
				intent.getBooleanExtra("com.brivoro.AnimeRingtone.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.brivoro.AnimeRingtone.extra.AUTOPLAY", false),
				(PendingIntent) intent.getParcelableExtra("com.brivoro.AnimeRingtone.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.brivoro.AnimeRingtone.AudioCache.action.DELETE")) {
			delete(intent.getStringExtra("com.brivoro.AnimeRingtone.extra.FROM_URI"));
		}

		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// just to resume these commands.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so late helper broadcasts cannot reach a service being
		// destroyed.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Must run before cacheMap is nulled, because startSaver registers and saves that map
		// under currentFilename.
		saveIfChanged();

		// Detaches the listeners because the map may still sit in the static registry and would
		// otherwise call back into this destroyed instance.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	/*			BROADCASTING METHODS			*/
	final void broadcastAlreadyCached(String fromUri, String toPath) {
		Intent intent;
		intent = new Intent();
		intent.setAction("com.brivoro.AnimeRingtone.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brivoro.AnimeRingtone.extra.FROM_URI", fromUri);
		intent.putExtra("com.brivoro.AnimeRingtone.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String downloadUri, String savePath) {
		Intent intent;
		intent = new Intent();
		intent.setAction("com.brivoro.AnimeRingtone.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brivoro.AnimeRingtone.extra.FROM_URI", downloadUri);
		intent.putExtra("com.brivoro.AnimeRingtone.extra.TO_PATH", savePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent;
		intent = new Intent();
		intent.setAction("com.brivoro.AnimeRingtone.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brivoro.AnimeRingtone.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.brivoro.AnimeRingtone.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brivoro.AnimeRingtone.extra.FROM_URI", fromUri);
		intent.putExtra("com.brivoro.AnimeRingtone.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries an empty FILE and no ERROR_MESSAGE extra; it is used where the failing helper
	 * supplied no message.
	 */
	final void broadcastError() {
		Intent intent;
		intent = new Intent();
		intent.setAction("com.brivoro.AnimeRingtone.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brivoro.AnimeRingtone.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String filename, String errorMessage) {
		Intent intent;
		intent = new Intent();
		intent.setAction("com.brivoro.AnimeRingtone.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brivoro.AnimeRingtone.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.brivoro.AnimeRingtone.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent;
		intent = new Intent();
		intent.setAction("com.brivoro.AnimeRingtone.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brivoro.AnimeRingtone.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/*			PUBLIC METHODS			*/
	@Override
	public final CacheItem getCacheItem(final String key) {
		// Without a map, returns CacheItem.empty() instead of null.
		return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
	}

	@Override
	public final boolean isTracked(final String key) {
		return (cacheMap != null) ? cacheMap.isTracked(key) : false;
	}

	@Override
	public final boolean hasFile(final String key) {
		return (cacheMap != null) ? cacheMap.hasFile(key) : false;
	}

	@Override
	public final String getFilePath(final String key) {
		return (cacheMap != null) ? cacheMap.getFilePath(key) : "";
	}

	@Override
	public final String getFileName(final String key) {
		return (cacheMap != null) ? cacheMap.getFileName(key) : "";
	}

	@Override
	public final boolean delete(final String key) {
		String path;

		// Returns false when there is no map, the key is empty, the network is unavailable, or the
		// map has no file for the key. Otherwise it returns true before the asynchronous delete
		// finishes.
		if (cacheMap == null || key == null || key.length() <= 0) return false;
		if (!NetworkUtils.isAvailable() || !cacheMap.hasFile(key)) return false;

		path = cacheMap.getFilePath(key);
		if (path != null && path.length() > 0) {
			// An existing file is deleted on FileDeleteTask and reported when it completes. If the
			// recorded file is already gone, the entry is reset at once without a broadcast.
			if (new File(path).exists()) {
				new FileDeleteTask(
					new FileDeleteTask.FileDeleteCallback() {
						@Override
						public final void onComplete(boolean success) {
							if (success) {
								// Clears the file flag and returns the item to READY, so the map
								// no longer reports a file for this key.
								cacheMap.setFlag(key, false);
								cacheMap.setStatus(key, CacheItem.Status.READY);
								broadcastDeleted(key, path);
							}
							else {
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
							}
						}
					}
				).execute(path);
			}
			else {
				cacheMap.setFlag(key, false);
				cacheMap.setStatus(key, CacheItem.Status.READY);
			}
		}

		return true;
	}

	@Override
	public final void setItemStatus(String key, CacheItem.Status status) {
		if (cacheMap != null) cacheMap.setStatus(key, status);
	}

	@Override
	public final void setItemValue(String key, int value) {
		if (cacheMap != null) cacheMap.setValue(key, value);
	}

	@Override
	public final void setItemValue(String key, int value, CacheItem.Status setStatus) {
		if (cacheMap != null) cacheMap.setValueWithStatus(key, value, setStatus);
	}

	@Override
	public final void setItemFlag(String key, boolean flag) {
		if (cacheMap != null) cacheMap.setFlag(key, flag);
	}

	@Override
	public final String getCacheDirectory() {
		return (cacheMap != null) ? cacheMap.getDirectory() : "";
	}

	@Override
	public final boolean download(String downloadUri) {
		// Plain download: no overwrite, no autoplay.
		return startDownload(downloadUri, false, false, null);
	}

	@Override
	public final boolean startDownload(String downloadUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		Intent downloaderIntent;
		String savePath;

		// A URI that is already pending reports success without starting a second download.
		if (isPendingDownload(downloadUri))
			return true;

		if (cacheMap == null) return false;
		if (downloadUri == null || downloadUri.length() <= 0) return false;

		// Without overwrite, an entry whose file is still on disk is reported with
		// ALREADY_IN_CACHE and needs no network. If the file has vanished, it falls through and
		// downloads again.
		if (!overwrite && cacheMap.hasFile(downloadUri)) {
			savePath = cacheMap.getFilePath(downloadUri);
			if (new File(savePath).exists() && !overwrite) {
				cacheMap.setStatus(downloadUri, CacheItem.Status.READY);
				broadcastAlreadyCached(downloadUri, savePath);
				return true;
			}
		}

		if (!NetworkUtils.isAvailable())
			return false;
		// The foreground notification starts only after the network check, so every increment here
		// is made for a download that is really sent; the downloader receiver later balances it
		// with decrementActive.
		startForegroundNotification(getNotificationBuilder().setContentText("").build());

		cacheMap.setStatus(downloadUri, CacheItem.Status.QUEUED);
		new File(cacheMap.getDirectory()).mkdirs();
		// A fresh path is generated and stored before the downloader starts, so the DOWNLOADING
		// and PROGRESS broadcasts can refer to it.
		savePath = cacheMap.generateFilePath(downloadUri);
		cacheMap.setFilePath(downloadUri, savePath);

		downloaderIntent = new Intent(this, FileDownloader.class);
		downloaderIntent.putExtra("com.brivoro.AnimeRingtone.extra.FROM_URI", downloadUri);
		downloaderIntent.putExtra("com.brivoro.AnimeRingtone.extra.TO_PATH", cacheMap.getFilePath(downloadUri));
		downloaderIntent.putExtra("com.brivoro.AnimeRingtone.extra.ACCEPT_HEADER", "audio/*");
		downloaderIntent.putExtra("com.brivoro.AnimeRingtone.extra.AUTOPLAY", autoplay);
		// Tags the job with the active cache file; the receiver compares this tag to decide
		// whether a result belongs to the active map or goes to the updater.
		downloaderIntent.putExtra("com.brivoro.AnimeRingtone.extra.AUDIO_CACHE_FILENAME", currentFilename);
		downloaderIntent.putExtra("com.brivoro.AnimeRingtone.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) downloaderIntent.putExtra("com.brivoro.AnimeRingtone.extra.AUTOPLAY_INTENT", autoplayIntent);
		downloaderIntent.putExtra("com.brivoro.AnimeRingtone.extra.OVERWRITE", false);
		{
			// HTML responses are listed as unacceptable for the download.
			ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
			unacceptableMimeTypes.add("text/html");
			downloaderIntent.putStringArrayListExtra("com.brivoro.AnimeRingtone.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		}

		startService(downloaderIntent);
		// Marked pending only after startService, so the isPendingDownload check at the top stops
		// later duplicates.
		addPendingDownload(downloadUri);
		return true;
	}

	@Override
	public final void cancelDownload(String downloadUri) {
		CacheItem.Status status;
		Intent intent;

		if (cacheMap == null) return;
		if (downloadUri == null || downloadUri.length() <= 0) return;

		status = cacheMap.getStatus(downloadUri);
		// Only QUEUED or DOWNLOADING items can be cancelled. The map is not changed here; the
		// CANCELLED broadcast from the downloader updates the status and counter.
		if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING) return;

		intent = new Intent("com.brivoro.AnimeRingtone.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
		intent.putExtra("com.brivoro.AnimeRingtone.extra.FROM_URI", downloadUri);
		intent.putExtra("com.brivoro.AnimeRingtone.extra.TIMESTAMP", System.currentTimeMillis());
		intent.putExtra("com.brivoro.AnimeRingtone.extra.AUDIO_CACHE_FILENAME", currentFilename);
		startService(intent);
	}

	/**
	 * Clamps at zero so extra calls cannot drive the counter negative. Example: two downloads give
	 * 2; the first end leaves 1 and keeps the notification; the second reaches 0, saves any
	 * changes, and removes the notification.
	 */
	private void decrementActive() {
		if (--activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	private void broadcastDownloading(String downloadUri, String savePath) {
		Intent intent;
		intent = new Intent();
		intent.setAction("com.brivoro.AnimeRingtone.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brivoro.AnimeRingtone.extra.FROM_URI", downloadUri);
		intent.putExtra("com.brivoro.AnimeRingtone.extra.TO_PATH", savePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handles all downloader reports. isCurrent is true when the job's cache-file tag matches the
	 * active file; otherwise an event is applied to the active map only if that map tracks the
	 * URI. The action checks are separate ifs, and each branch returns early on bad input.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			String audioCacheFilename;
			boolean isCurrent;

			action = intent.getAction();

			audioCacheFilename = intent.getStringExtra("com.brivoro.AnimeRingtone.extra.AUDIO_CACHE_FILENAME");
			isCurrent = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));

			if ("com.brivoro.AnimeRingtone.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri;
				String toPath;

				fromUri = intent.getStringExtra("com.brivoro.AnimeRingtone.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				if (!isCurrent && !cacheMap.isTracked(fromUri)) return;

				toPath = intent.getStringExtra("com.brivoro.AnimeRingtone.extra.TO_PATH");
				cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
				// A download learned about only through this broadcast is also marked pending, so
				// a repeat startDownload returns early.
				addPendingDownload(fromUri);

				broadcastDownloading(fromUri, toPath);
			}

			if ("com.brivoro.AnimeRingtone.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri;
				String toPath;

				fromUri = intent.getStringExtra("com.brivoro.AnimeRingtone.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;

				// The active map records the file flag and the DOWNLOADED status. Autoplay fires
				// the supplied PendingIntent, and a cancelled PendingIntent is ignored.
				if (isCurrent || cacheMap.isTracked(fromUri)) {
					toPath = intent.getStringExtra("com.brivoro.AnimeRingtone.extra.TO_PATH");
					cacheMap.setFlag(fromUri, true);
					cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

					if (intent.getBooleanExtra("com.brivoro.AnimeRingtone.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent;

						autoplayIntent = intent.getParcelableExtra("com.brivoro.AnimeRingtone.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try { autoplayIntent.send(); }
							catch (PendingIntent.CanceledException e) { }
						}
					}

					// Computed before removePendingDownload, which would otherwise make
					// isPendingDownload false and skip the matching decrement.
					boolean trigger = (isCurrent || isPendingDownload(fromUri));
					removePendingDownload(fromUri);
					broadcastDownloaded(fromUri, toPath);
					if (trigger) decrementActive();
				}

				// Downloads for another cache file are recorded in that file by the updater
				if (!isCurrent) {
					// All three values must be non-empty; the updater gets every original extra
					// plus the cache filename, KEY and PATH, and is started as a foreground
					// service.
					toPath = intent.getStringExtra("com.brivoro.AnimeRingtone.extra.TO_PATH");
					if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
							&& fromUri != null && !fromUri.isEmpty()
							&& toPath != null && !toPath.isEmpty()) {
						Intent updaterIntent;

						updaterIntent = new Intent("com.brivoro.AnimeRingtone.AudioCacheUpdater.action.SET_DOWNLOADED",
							null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) updaterIntent.putExtras(intent.getExtras());
						updaterIntent.putExtra("com.brivoro.AnimeRingtone.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
						updaterIntent.putExtra("com.brivoro.AnimeRingtone.extra.KEY", fromUri);
						updaterIntent.putExtra("com.brivoro.AnimeRingtone.extra.PATH", toPath);
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			}

			if ("com.brivoro.AnimeRingtone.FileDownloader.broadcast.PROGRESS".equals(action)) {
				Notification notification;
				String downloadUri;
				long progressBytes;
				long totalBytes;
				String savePath;

				downloadUri = intent.getStringExtra("com.brivoro.AnimeRingtone.extra.FROM_URI");
				if (downloadUri == null || downloadUri.length() <= 0) return;
				if (!isCurrent && !cacheMap.isTracked(downloadUri)) return;

				// Byte counts default to 0 when absent.
				progressBytes = intent.getLongExtra("com.brivoro.AnimeRingtone.extra.PROGRESS_BYTES", 0);
				totalBytes = intent.getLongExtra("com.brivoro.AnimeRingtone.extra.TOTAL_BYTES", 0);
				savePath = intent.getStringExtra("com.brivoro.AnimeRingtone.extra.TO_PATH");
				if (savePath != null) {
					int slashIndex;

					// Shows only the last path segment, split on '/' or else '\\'; for example
					// "/cache/a.mp3" is shown as "a.mp3".
					slashIndex = savePath.lastIndexOf('/');
					if (slashIndex < 0) slashIndex = savePath.lastIndexOf('\\');
					if (slashIndex >= 0) savePath = savePath.substring(slashIndex + 1);
				}
				else {
					savePath = "";
				}

				// Uses the foreground notification's id, so the progress replaces that
				// notification's content instead of adding one.
				notification = getNotificationBuilder()
					.setContentText(savePath)
					.setProgress((int)totalBytes, (int)progressBytes, false)
					.build();
				notificationManager.notify(R.id.audio_download_notification, notification);
			}

			if ("com.brivoro.AnimeRingtone.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String downloadUri;

				downloadUri = intent.getStringExtra("com.brivoro.AnimeRingtone.extra.FROM_URI");
				if (downloadUri == null || downloadUri.length() <= 0) return;
				if (!isCurrent && !cacheMap.isTracked(downloadUri)) return;

				cacheMap.setStatus(downloadUri, CacheItem.Status.CANCELLED);
				// Decrements only for the active file or a pending URI, matching the increment
				// made when it was started.
				if (isCurrent || isPendingDownload(downloadUri)) {
					removePendingDownload(downloadUri);
					decrementActive();
				}
			}

			if ("com.brivoro.AnimeRingtone.FileDownloader.broadcast.ERROR".equals(action)) {
				String downloadUri;
				String errorMessage;

				downloadUri = intent.getStringExtra("com.brivoro.AnimeRingtone.extra.FROM_URI");
				if (downloadUri == null || downloadUri.length() <= 0) return;
				if (!isCurrent && !cacheMap.isTracked(downloadUri)) return;

				cacheMap.setStatus(downloadUri, CacheItem.Status.ERROR);
				errorMessage = intent.getStringExtra("com.brivoro.AnimeRingtone.extra.ERROR_MESSAGE");
				// A non-empty message from the downloader is forwarded; otherwise a generic error
				// with an empty FILE is sent.
				if (errorMessage != null && errorMessage.length() > 0) {
					broadcastErrorMessage(downloadUri, errorMessage);
				}
				else {
					broadcastError();
				}

				if (isCurrent || isPendingDownload(downloadUri)) {
					removePendingDownload(downloadUri);
					decrementActive();
				}
			}

		}
	}

	/**
	 * Reacts only to the save recorded in savingFilename. Every outcome clears that name and
	 * starts the queued load, if there is one.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action;

			action = intent.getAction();
			if ("com.brivoro.AnimeRingtone.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename;

				filename = intent.getStringExtra("com.brivoro.AnimeRingtone.extra.FILENAME");
				if (filename == null || !filename.equals(savingFilename)) return;

				// Changes made after the save started are not in the saved file.
				lastSaveTime = savingStartTime;

				Intent broadcastIntent;
				broadcastIntent = new Intent();
				broadcastIntent.setAction("com.brivoro.AnimeRingtone.AudioCache.broadcast.SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.brivoro.AnimeRingtone.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);

				savingFilename = "";
				if (queuedFilename != null && queuedFilename.length() > 0) {
					startLoader(queuedFilename);
					queuedFilename = "";
				}
			}
			else if ("com.brivoro.AnimeRingtone.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename;

				filename = intent.getStringExtra("com.brivoro.AnimeRingtone.extra.FILENAME");
				if (filename == null || !filename.equals(savingFilename)) return;

				// On cancel or error lastSaveTime stays unchanged, so the map still counts as
				// changed and the next saveIfChanged tries again.
				broadcastCancelled(filename);
				savingFilename = "";
				if (queuedFilename != null && queuedFilename.length() > 0) {
					startLoader(queuedFilename);
					queuedFilename = "";
				}
			}
			else if ("com.brivoro.AnimeRingtone.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename;

				filename = intent.getStringExtra("com.brivoro.AnimeRingtone.extra.FILENAME");
				if (filename == null || !filename.equals(savingFilename)) return;

				broadcastError();
				savingFilename = "";
				if (queuedFilename != null && queuedFilename.length() > 0) {
					startLoader(queuedFilename);
					queuedFilename = "";
				}
			}
		}

	}

	/**
	 * Handles both plain loads from startLoader and merge-and-delete loads from queueLoad, which
	 * are told apart by the MERGE_AND_DELETE extra.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action;

			action = intent.getAction();
			if ("com.brivoro.AnimeRingtone.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename;

				filename = intent.getStringExtra("com.brivoro.AnimeRingtone.extra.FILENAME");
				if (filename == null || filename.length() <= 0) return;

				if (intent.getBooleanExtra("com.brivoro.AnimeRingtone.extra.MERGE_AND_DELETE", false)) {
					boolean success = false;

					// Merge the current cache into the loaded one, then delete the loaded file
					if (filename != null && filename.length() > 0) {
						AudioCacheMap cacheMap;

						// Loading the active file in merge mode would merge it into itself and
						// delete its own file, so this case is dropped.
						if (filename.equals(currentFilename)) return;

						cacheMap = getCacheMap(filename);
						if (cacheMap != null) {
							cacheMap.deleteListener = deleteListener;
							cacheMap.statusListener = statusBroadcaster;

							// The active map's entries are merged into the loaded map, which then
							// replaces it and is registered under the active filename; the old
							// name stays as it was.
							if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null)
								cacheMap.merge(AudioCacheService.this.cacheMap);
							AudioCacheService.this.cacheMap = cacheMap;
							putCacheMap(currentFilename, AudioCacheService.this.cacheMap);

							String[] filePath = new String[1];
							File file;

							// The source file sits in the app's private files directory; once
							// merged it is deleted and marked not found, so queueLoad never queues
							// it again.
							file = getFileStreamPath(filename);
							filePath[0] = file.getAbsolutePath();
							if (file.exists()) {
								new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
									@Override
									public final void onComplete(boolean success) { }
								}).execute(filePath);
							}

							markNotFound(AudioCacheService.this, filename);
							if (filename != null && filename.length() > 0 && cacheMaps != null)
								cacheMaps.remove(filename);
							success = true;
						}
					}

					if (success) {
						// If the registry had no map for the loaded name, nothing was merged and
						// neither the change stamp nor LOADED is sent.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				} else {
					// A plain load is accepted only for the file made current meanwhile. Results
					// for a file switched away from are dropped, and that file no longer counts as
					// loading.
					if (filename.equals(loadingFilename)) loadingFilename = "";
					if (filename == null || !filename.equals(currentFilename))
						return;

					// Passing fromLoader true keeps any entries made while loading by merging them
					// into the loaded map.
					activateCache(filename, true);
					if (filename.equals(queuedFilename)) queuedFilename = "";
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					loadingFilename = "";
				}
			}
			else if ("com.brivoro.AnimeRingtone.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename;

				filename = intent.getStringExtra("com.brivoro.AnimeRingtone.extra.FILENAME");
				if (filename == null || !filename.equals(loadingFilename)) return;

				broadcastCancelled(filename);
				loadingFilename = "";
			}
			else if ("com.brivoro.AnimeRingtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename;

				filename = intent.getStringExtra("com.brivoro.AnimeRingtone.extra.FILENAME");
				// In merge mode a missing file is only marked not found, so queueLoad stops
				// requesting it; the loading state is left alone.
				if (intent.getBooleanExtra("com.brivoro.AnimeRingtone.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename == null || !filename.equals(loadingFilename))
						return;

					broadcastError();
					loadingFilename = "";
				}
			} else if ("com.brivoro.AnimeRingtone.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename;

				filename = intent.getStringExtra("com.brivoro.AnimeRingtone.extra.FILENAME");
				// Merge-mode load errors are ignored and leave no not-found mark, so a later
				// queueLoad may try that file again.
				if (!intent.getBooleanExtra("com.brivoro.AnimeRingtone.extra.MERGE_AND_DELETE", false)) {
					if (filename == null || !filename.equals(loadingFilename))
						return;

					broadcastError();
					loadingFilename = "";
				}
			}
		}

	}

	/**
	 * Handles reports from the updater, which records downloads in a cache file other than the
	 * active one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action;

			action = intent.getAction();

			if ("com.brivoro.AnimeRingtone.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key;

				key = intent.getStringExtra("com.brivoro.AnimeRingtone.extra.KEY");
				if (key == null || key.length() <= 0) return;

				String path;

				path = intent.getStringExtra("com.brivoro.AnimeRingtone.extra.PATH");

				if (intent.getBooleanExtra("com.brivoro.AnimeRingtone.extra.AUTOPLAY", false)) {
					PendingIntent autoplayIntent;

					autoplayIntent = intent.getParcelableExtra("com.brivoro.AnimeRingtone.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try { autoplayIntent.send(); }
						catch (PendingIntent.CanceledException e) { }
					}
				}

				// DOWNLOADED is broadcast either way, but the active counter drops only for a URI
				// pending in this service, so it stays balanced.
				if (isPendingDownload(key)) {
					removePendingDownload(key);
					broadcastDownloaded(key, path);
					decrementActive();
				}
				else {
					broadcastDownloaded(key, path);
				}
			}
			else if ("com.brivoro.AnimeRingtone.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key;

				key = intent.getStringExtra("com.brivoro.AnimeRingtone.extra.KEY");
				if (key == null || key.length() <= 0) return;

				// Cancelled and failed updates send no broadcast; they only release the pending
				// entry and its share of the foreground counter.
				if (isPendingDownload(key)) {
					removePendingDownload(key);
					decrementActive();
				}
			}
			else if ("com.brivoro.AnimeRingtone.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key;

				key = intent.getStringExtra("com.brivoro.AnimeRingtone.extra.KEY");
				if (key == null || key.length() <= 0) return;

				if (isPendingDownload(key)) {
					removePendingDownload(key);
					decrementActive();
				}
			}
		}

	}

	private void saveIfChanged() {
		if (isChangedSinceSave()) {
			// Only the active file is saved; with no active name, startSaver returns at once.
			startSaver(currentFilename, cacheMap);
		}
	}

	private void startSaver(String filename, AudioCacheMap cacheMap) {
		Intent intent;

		// Does nothing for an empty name or a null map, or while the same file is already being
		// saved.
		if (filename == null || filename.length() <= 0 || cacheMap == null) {
			return;
		}

		if (filename.equals(savingFilename)) {
			return;
		}

		intent = new Intent(this, AudioCacheSaver.class);
		// Only the filename travels in the intent; the map is placed in the static registry under
		// that name.
		putCacheMap(filename, cacheMap);
		intent.putExtra("com.brivoro.AnimeRingtone.extra.FILENAME", filename);
		savingFilename = filename;
		// Recorded so a completed save covers only changes made before it started; see
		// lastSaveTime.
		savingStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, intent);
	}

	private void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}

	/**
	 * Starts a plain load, one at a time per filename; its result arrives at
	 * AudioCacheLoaderReceiver.
	 */
	final void startLoader(String filename) {
		Intent intent;

		if (filename == null || filename.length() <= 0) {
			return;
		}

		if (filename.equals(loadingFilename)) {
			return;
		}

		intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.brivoro.AnimeRingtone.extra.FILENAME", filename);
		loadingFilename = filename;
		startService(intent);
		if (filename.equals(queuedFilename))
			queuedFilename = "";
	}

	/**
	 * With no registered map, an empty one (on the loader path, the current one) becomes active at
	 * once and the loader fills it. Its LOADED broadcast calls back here with fromLoader true. A
	 * registered map is rebound to this service's listeners, because they may still point to an
	 * earlier instance or be null.
	 */
	private void activateCache(String filename, boolean fromLoader) {
		AudioCacheMap audioCacheMap;

		audioCacheMap = getCacheMap(filename);
		if (audioCacheMap == null) {
			// On the loader path the entries made so far stay and are merged into the loaded map.
			if (!fromLoader || cacheMap == null) cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			cacheMap.statusListener = statusBroadcaster;

			putCacheMap(filename, cacheMap);

			// The LOADED result later comes back through activateCache with fromLoader true.
			startLoader(filename);
		} else {
			audioCacheMap.deleteListener = deleteListener;
			audioCacheMap.statusListener = statusBroadcaster;

			// Merges only when the loader registered a map other than the active one; the same map
			// needs no merge.
			if (fromLoader && cacheMap != null && audioCacheMap != cacheMap)
				audioCacheMap.merge(cacheMap);
			cacheMap = audioCacheMap;
		}

		// The active name changes at once on both paths, even though the load may still be
		// running.
		currentFilename = filename;
	}

	public final void queueLoad(String filename) {
		if (filename.length() <= 0)
			return;  // Invalid file name

		if (filename.length() > 0) {
			SharedPreferences prefs;

			prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			// Files marked not found by a merge-mode result are never queued again.
			if (prefs != null && prefs.getBoolean("notfound_" + filename, false))
				return;  // Not found
		}

		if (filename.equals(currentFilename))
			return;  // No change

		Intent intent;

		intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.brivoro.AnimeRingtone.extra.FILENAME", filename);
		// Merge-and-delete mode does not touch loadingFilename; its result goes to the merge
		// branch of the loader receiver.
		intent.putExtra("com.brivoro.AnimeRingtone.extra.MERGE_AND_DELETE", true);
		startService(intent);
	}

	public final void setCurrentFilename(String filename) {
		if (filename.length() <= 0) return;

		// With no active name yet, the entries made so far are kept and merged into whatever
		// loads. Otherwise the old map is registered and saved under its old name before switching
		// to a fresh or registered map. Example: switching from "a" to "b" saves "a", then
		// activates "b".
		if (cacheMap != null) {
			if (filename.equals(currentFilename))
				return;  // No change

			if (currentFilename == null || currentFilename.length() <= 0) {
				activateCache(filename, true);
				return;
			}

			putCacheMap(currentFilename, cacheMap);
			saveCache(currentFilename);
		}
		activateCache(filename, false);
	}
}
