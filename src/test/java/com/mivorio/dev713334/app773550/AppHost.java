package com.mivorio.dev713334.app773550;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The part of the Android host that Robolectric leaves out: Robolectric records the services the
 * app starts without running them, so this runs each one (one instance a class, as Android does),
 * waits for an IntentService's worker, destroys a service that stopped itself, and idles the main
 * looper until nothing is pending.
 */
final class AppHost {
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    /**
     * Runs every started service and every posted task until none is left.
     */
    void settle() throws Exception {
        // Capped at 100 rounds so services that keep starting each other cannot hang a test;
        // settle() then returns without failing.
        for (int round = 0; round < 100; round++) {
            // Idled first so services started by posted tasks are recorded before the check.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null) {
                finish(start(intent));
                continue;
            }
            // Intents given through start() may still be at work on a worker thread.
            for (ServiceController<? extends Service> controller : new ArrayList<>(running.values())) {
                finish(controller.get());
            }
            // A worker may have started further services, and another round picks them up.
            if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null) {
                return;
            }
        }
    }

    /**
     * Waits for an IntentService's worker and destroys a service that stopped itself.
     */
    private void finish(Service service) throws Exception {
        if (service instanceof IntentService) {
            // Idling the worker's looper runs its queued onHandleIntent calls.
            shadowOf(worker((IntentService) service)).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (shadowOf(service).isStoppedBySelf()) {
            // Removed so the next start of this class creates a fresh instance.
            running.remove(service.getClass()).destroy();
        }
    }

    /**
     * The looper of the IntentService's worker thread.
     */
    static Looper worker(IntentService service) throws ReflectiveOperationException {
        // A private field of IntentService, read by reflection.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        return (Looper) looper.get(service);
    }

    /**
     * Delivers one start intent, creating its service first when it is not running.
     */
    @SuppressWarnings("unchecked")
    Service start(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            running.put(type, controller);
        }
        // Each delivery gets a new, increasing start id.
        controller.withIntent(intent).startCommand(0, ++startId);
        return controller.get();
    }
}
