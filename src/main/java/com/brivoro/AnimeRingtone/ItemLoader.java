package com.brivoro.AnimeRingtone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;

import java.io.File;

/**
 * Gets a track's file: from the audio cache when it is there, else downloaded through it. The
 * callback hears onLoaded with the file, or onStatus(url, -1) when the download fails, or
 * onStatus(url, -3) when it cannot start (no network), each followed by onLoaded(null).
 */
final class ItemLoader {
    interface LoadCallback {
        void onLoaded(LoadedItem item);

        void onStatus(String url, int responseCode);
    }

    /** Key of the audio server's base URL: a string resource, overridden by this preference. */
    static final String AUDIO_SERVER_URL = "audio_server_url";

    private static final String BROADCAST = "com.brivoro.AnimeRingtone.AudioCache.broadcast.";
    private static final String EXTRA = "com.brivoro.AnimeRingtone.extra.";

    private final Context context;
    private final CacheApi cacheApi;

    ItemLoader(Context context, CacheApi cacheApi) {
        this.context = context;
        this.cacheApi = cacheApi;
    }

    /** The item's url resolved against the audio server's base URL. */
    static String getUrl(Context context, AudioItem item) {
        String baseUrl = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(AUDIO_SERVER_URL, context.getString(R.string.audio_server_url));
        return baseUrl + item.url;
    }

    void load(AudioItem item, final LoadCallback callback) {
        final String url = getUrl(context, item);
        if (cacheApi.hasFile(url) && new File(cacheApi.getFilePath(url)).exists()) {
            callback.onLoaded(new LoadedItem(cacheApi.getFilePath(url)));
            return;
        }

        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ((BROADCAST + "STATUS_CHANGE").equals(intent.getAction())) {
                    String status = intent.getStringExtra(EXTRA + "STATUS");
                    if (!url.equals(intent.getStringExtra(EXTRA + "FILE"))) return;
                    if (!CacheItem.Status.ERROR.name().equals(status) && !CacheItem.Status.CANCELLED.name().equals(status)) return;

                    broadcastManager.unregisterReceiver(this);
                    callback.onStatus(url, -1);
                    callback.onLoaded(null);
                }
                else if (url.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
                    broadcastManager.unregisterReceiver(this);
                    callback.onLoaded(new LoadedItem(intent.getStringExtra(EXTRA + "TO_PATH")));
                }
            }
        };
        IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST + "STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, filter);

        if (!cacheApi.download(url)) {
            broadcastManager.unregisterReceiver(receiver);
            callback.onStatus(url, -3);
            callback.onLoaded(null);
        }
    }
}
