package com.galtenia.songs.fatnahits;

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
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part under Robolectric, which only records started and bound services: runs
 * each started service, hands the cache service's binder to bindService, destroys the services
 * that stop themselves, and idles the main looper while IntentService workers run on their own
 * threads.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Keyed by class name; an entry lives from the service's creation until it is destroyed, so a
     * name here means a running service.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Start ids per class name keep counting across destroy and re-creation, so a rebuilt service
     * gets 4 after three earlier starts.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();

    Host() {
        // The device's player: every source opens as one second of audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent bind = new Intent(app, AudioCacheService.class);
        // Built once here, and start() finds this same controller by name, so the binder handed
        // out and the started service are one instance.
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class, bind).create();
        services.put(AudioCacheService.class.getName(), cache);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.get().onBind(bind));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller != null ? (T) controller.get() : null;
    }

    /** Ends a service with its process: what it would still have started never runs. */
    void kill(Class<? extends Service> type) {
        // The service must be running: an unknown type gives null here and throws
        // NullPointerException.
        services.remove(type.getName()).destroy();
        // This drops every recorded start, those of other services too.
        while (shadowApp.getNextStartedService() != null) {
            // dropped with the process
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        if (intent.getAction() == null && name.equals(AudioCacheService.class.getName())) {
            return; // bindService's record: the cache service is bound, not started
        }
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, controller);
        }
        ShadowService shadow = shadowOf(controller.get());
        // The shadow keeps its stop flags after stopSelf; they are cleared before each start so
        // reap() judges only stops made from this start on.
        ReflectionHelpers.setField(shadow, "selfStopped", false);
        ReflectionHelpers.setField(shadow, "stopSelfId", 0);
        // Ids start at 1 for each class name: the third start of one service gets 3.
        int startId = lastStartIds.merge(name, 1, Integer::sum);
        controller.withIntent(intent).startCommand(0, startId);
        reap();
    }

    /** Destroys the services that stopped themselves: stopSelf(), or stopSelf(id) for the last start. */
    private void reap() {
        services.entrySet().removeIf(entry -> {
            ShadowService shadow = shadowOf(entry.getValue().get());
            int id = shadow.getStopSelfId();
            // Id 0 means a plain stopSelf(); stopSelf(id) with an older start's id leaves the
            // service running.
            if (shadow.isStoppedBySelf() && (id == 0 || id == lastStartIds.getOrDefault(entry.getKey(), 0))) {
                entry.getValue().destroy();
                return true;
            }
            return false;
        });
    }

    /** Runs until the condition holds and nothing is pending for a few rounds. */
    void pumpUntil(BooleanSupplier condition) {
        // A wall-clock limit of 20 seconds in all.
        long deadline = System.currentTimeMillis() + 20000;
        // step() runs first each round and the condition is asked only after an idle one; a busy
        // round or a false condition resets quiet, so three idle, satisfied rounds in a row end
        // the loop.
        for (int quiet = 0; quiet < 3; quiet = step() && condition.getAsBoolean() ? quiet + 1 : 0) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the app did not get there in time");
            }
        }
    }

    /** Runs until every started intent is handled and no IntentService is left at work. */
    void pump() {
        // An IntentService leaves the map only when reap() destroys it after stopSelf, so this
        // waits for every worker to finish.
        pumpUntil(() -> services.values().stream().noneMatch(c -> c.get() instanceof IntentService));
    }

    /** One round: idle the main looper, start the recorded intents, reap; true when nothing was pending. */
    private boolean step() {
        // Idles first so that work posted to the main looper can record its starts before they are
        // taken.
        shadowOf(Looper.getMainLooper()).idle();
        boolean idle = true;
        try {
            // Starts recorded while handling a start are taken in this same loop.
            for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; idle = false) {
                start(intent);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        reap();
        // Delivers what the starts and destructions posted.
        shadowOf(Looper.getMainLooper()).idle();
        // Gives the worker threads time while nothing is pending.
        if (idle) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return idle;
    }
}
