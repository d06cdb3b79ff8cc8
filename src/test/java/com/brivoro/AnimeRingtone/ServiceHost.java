package com.brivoro.AnimeRingtone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;

import audioserver.AudioServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The Android host's part that Robolectric leaves out, for one run of the app's process: the
 * process's static state starts empty, the audio server preference points at the stub server,
 * AudioCacheService is created and bound for the app, and each service the app starts is created
 * and given its start command as Android would, an IntentService's worker run to the end of its
 * queue before the service is destroyed. AsyncTasks run where they are executed.
 */
final class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cacheService;
    private final ServiceController<AudioCacheService> cacheController;

    ServiceHost(AudioServer server) throws ReflectiveOperationException {
        field(AudioCacheService.class, "cacheMaps").set(null, null);
        field(LocalBroadcastManager.class, "mInstance").set(null, null);
        PlaylistService.setSharedPlaylist(null);
        PlaylistManager.setCurrentPlaylist(null);
        LegacyPlaylistManager.setCurrentPlaylist(null);

        if (server != null) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(ItemLoader.AUDIO_SERVER_URL, server.baseUrl()).commit();
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cacheService = cacheController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /** The end of the process. */
    void close() {
        run();
        cacheController.destroy();
        run();
    }

    /** Runs the started services, and what their broadcasts lead to, until none is left. */
    void run() {
        for (Intent intent = next(); intent != null; intent = next()) start(intent);
    }

    /** The next service started, after the main thread's pending work. */
    Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    void start(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Robolectric lists the bind, which has no action, among the started services.
            if (type == AudioCacheService.class) {
                if (intent.getAction() != null) cacheService.onStartCommand(intent, 0, 1);
                return;
            }
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
            if (controller.get() instanceof IntentService) {
                shadowOf((Looper) field(IntentService.class, "mServiceLooper").get(controller.get())).idle();
                controller.destroy();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A field made accessible. */
    private static Field field(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The local broadcasts of these actions from now on. */
    List<Intent> record(String... actions) {
        final List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return broadcasts;
    }
}
