/*
 * Stands in for the system's service handling so that tests run start to finish on one thread. The
 * constructor resets the app's static state, marks storage as mounted, makes AsyncTasks run
 * inline, and binds the two services' action intents to their binders, so bind calls the app makes
 * later reach the same instances. service() creates one instance per class on first use. settle()
 * and startWork() repeatedly idle the main looper and hand each started-service intent to its
 * instance through onStartCommand; settle() also drains IntentService worker loopers and joins the
 * threads of retired workers.
 */
package com.mivorio.dev476632.app481809;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the part of the Android system that Robolectric leaves out: it runs the services the app
 * starts, one instance each, binds the app to them, and runs their work to the end.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, made lazily and removed by destroy(), so the next start
     * after a destroy gets a fresh instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * A single counter shared by every service, so each delivered intent gets a distinct start id
     * of 1 or more.
     */
    private int startId;
    /**
     * Worker threads of IntentServices that stopped themselves while their current work was still
     * running; the next settle joins them.
     */
    private final List<Thread> retired = new ArrayList<>();

    Host() {
        // The app's static state outlives a test in Robolectric's class loader; a new host starts afresh.
        ReflectionHelpers.setStaticField(Podcast13121_PlaylistManager.class, "playlist", null);
        ReflectionHelpers.setStaticField(Podcast13121_PlaylistManager.class, "status", PlaylistStatus.NONE);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The device's shared storage is mounted.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // AsyncTasks run where they are started, so each step ends with its work done.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Both action intents map to the same binder, so a start and a bind of AudioService reach
        // one instance.
        bind(AudioService.class, "com.mivorio.dev476632.app481809.audio.action.START",
                "com.mivorio.dev476632.app481809.audio.action.PLAY");
        bind(AudioCacheService.class, "com.mivorio.dev476632.app481809.AudioCache.action.START");
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /** Ends a service as the system would, so the next start makes a new one. */
    void destroy(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.remove(type);
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * Calls onBind once with an empty intent, and every listed action is then answered with that
     * one binder.
     */
    void bind(Class<? extends Service> type, String... actions) {
        IBinder binder = service(type).onBind(new Intent());
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                    new ComponentName(app, type), binder);
        }
    }

    /** Runs the main thread and every started service until nothing is left to do. */
    void settle() {
        run(true);
    }

    /** Hands the started services their intents, leaving the work of an IntentService running. */
    void startWork() {
        run(false);
    }

    /**
     * Each round idles the main looper and delivers at most one started intent, then starts a new
     * round, so intents sent while handling another are delivered in turn. Once none is left,
     * startWork() returns right away, while settle() waits for workers and returns only when that
     * brought no new start. The 200-round limit turns an app that keeps starting services into a
     * failure rather than a hang.
     */
    private void run(boolean waitForWorkers) {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                deliver(next, waitForWorkers);
                continue;
            }
            if (!waitForWorkers) {
                return;
            }
            // Work still running from an earlier start ends before the host is settled.
            for (Thread thread : retired) {
                try {
                    // Each retired thread gets up to 20 seconds; a thread still alive after that
                    // is simply dropped from the list.
                    thread.join(20000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            retired.clear();
            for (ServiceController<? extends Service> controller : services.values()) {
                if (controller.get() instanceof IntentService) {
                    // IntentService keeps its worker looper in the private field mServiceLooper;
                    // idling it runs every intent already queued there.
                    shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
                }
            }
            // Work done on the workers can post back to the main thread, and may start further
            // services that the check below catches.
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
        throw new AssertionError("The app keeps starting services");
    }

    private void deliver(Intent intent, boolean waitForWorkers) {
        Class<? extends Service> type;
        try {
            // Needs an explicit component naming a Service class; anything else fails the test
            // with an AssertionError.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Service service = service(type);
        ShadowService shadow = shadowOf(service);
        // Clears the shadow's stop record so that the check below sees only a stop made during
        // this onStartCommand.
        ReflectionHelpers.setField(shadow, "selfStopped", false);
        ReflectionHelpers.setField(shadow, "stopSelfId", 0);
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            // Because the record was cleared just above and IntentService handles intents later on
            // its worker, a stop with id 0 here can only come from stopSelf() called during
            // onStartCommand, not from IntentService's own stopSelf(startId), whose ids start at
            // 1.
            if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == 0) {
                // stopSelf() ends the service: the intents it has queued are dropped, the one it
                // is working on runs to its end.
                retired.add(worker.getThread());
                destroy(type);
            } else if (waitForWorkers) {
                // Runs the just-queued intent to its end before the next round begins.
                shadowOf(worker).idle();
            }
        }
    }
}
