package com.brivoro.AnimeRingtone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

/**
 * The Android host's part that Robolectric leaves out: AudioCacheService is created and bound for
 * the app, and each service the app starts is created and given its start command as Android
 * would, an IntentService's worker run to the end of its queue before the service is destroyed.
 * AsyncTasks run where they are executed.
 */
final class ServiceHost {
    final AudioCacheService cacheService;
    private final Application app = RuntimeEnvironment.getApplication();

    ServiceHost() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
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
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(controller.get())).idle();
                controller.destroy();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
