package com.pelvedex.unofficial;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host under Robolectric, which only records startService and bindService: hands each started intent to
 * the one real instance of its service, answers bindService with that instance's binder, stops services as the app
 * asks, idles the main looper, and serves a copy of the feed stand-in on localhost. ShadowMediaPlayer stands in for
 * the audio device: the served episodes (and their downloaded copies) get their real lengths.
 */
public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final File feed;
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<Service, Integer> lastStartId = new HashMap<>();
    private int startId;

    public Host() throws IOException {
        feed = Files.createTempDirectory("feed").toFile();
        for (String name : new File("stubs/feed").list()) {
            Files.copy(new File("stubs/feed", name).toPath(), new File(feed, name).toPath());
        }
        FeedServer.serve(feed);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String s = ReflectionHelpers.getField(source, "dataSource");
            for (int i = 1; i <= 3; i++) {
                if (s.endsWith("episode" + i + ".ogg")) {
                    return new MediaInfo((i + 2) * 1000, 0);
                }
            }
            return null;
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both bound services get their binders before either is created, since each binds the other as it starts.
        for (Class<? extends Service> type : Arrays.asList(AudioCacheService.class, AudioService.class)) {
            ServiceController<? extends Service> controller = Robolectric.buildService(type);
            services.put(type, controller);
            IBinder binder = controller.get().onBind(new Intent(app, type));
            // Robolectric answers a bind by the intent's action and component, so each action the app binds with.
            for (String action : type == AudioService.class
                    ? new String[] {AudioService.getPlayAction(), AudioService.getPauseAction(), AudioService.getStopAction(),
                        AudioService.getPreviousAction(), AudioService.getNextAction(), "com.pelvedex.unofficial.audio.action.START"}
                    : new String[] {"com.pelvedex.unofficial.AudioCache.action.START"}) {
                shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                        new ComponentName(app, type), binder);
            }
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.create();
        }
    }

    /** The one instance of a service, created (and made bindable) on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /** Runs the main looper and delivers started services, ending those that stop themselves, until nothing is left to do. */
    public void pump() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                busy = true;
                Service service = service(serviceClass(intent));
                service.onStartCommand(intent, 0, ++startId);
                lastStartId.put(service, startId);
            }
            // A service that stopped itself after its last start is destroyed, as Android does.
            for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> controller = it.next();
                ShadowService shadow = shadowOf(controller.get());
                int id = shadow.getStopSelfId();
                if (shadow.isStoppedBySelf() && !bound(controller.get().getClass())
                        && (id <= 0 || id == lastStartId.getOrDefault(controller.get(), 0))) {
                    it.remove();
                    controller.destroy();
                    busy = true;
                }
            }
        }
    }

    /** Pumps until the condition holds, for at most the given milliseconds; tells whether it came to hold. */
    public boolean await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    private static boolean bound(Class<?> type) {
        return type == AudioService.class || type == AudioCacheService.class;
    }

    /**
     * Ends the app's process as the system does once its screens are gone: the bound services are destroyed (the
     * cache service saves its index then), and what they started is run to its end within the given milliseconds.
     */
    public void shutdown(long millis) {
        pump();
        services.remove(AudioService.class).destroy();
        services.remove(AudioCacheService.class).destroy();
        await(() -> services.keySet().stream().noneMatch(IntentService.class::isAssignableFrom), millis);
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Service> serviceClass(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            component = app.getPackageManager().resolveService(intent, 0).getComponentInfo().getComponentName();
        }
        try {
            return (Class<? extends Service>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
