/*
 * Three static maps hold the state: the live service for each component, the component for each
 * open binding, and the latest start id for each started service. bindService,
 * deliverStartedServices and destroyIfIdle all read and update them, and service(component, true)
 * creates a service the first time it is needed. A test constructs one instance before anything
 * else, because the constructor resets the maps and installs the media hooks. It then drives the
 * app through runUntil or runFor, which hand out queued start and stop intents before idling the
 * main looper.
 */
package com.prineRo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app's services under Robolectric, which records started services
 * and bindings but runs neither: each manifest service has one instance, created when it is first
 * started or bound; started intents go to its onStartCommand, bindings get its onBind binder, and
 * it is destroyed once it is neither started (it stopped itself with its latest start id) nor
 * bound. Robolectric keeps the app's static fields from test to test; those that a new process
 * would not have are cleared here. ShadowMediaPlayer stands in for the audio device: every file
 * plays for three seconds (the length of the sox-made tracks) and the live stream does not end;
 * media opened by file descriptor is known by its file and offset; the MIME type table knows the
 * tracks' ogg files, and external storage is mounted.
 */
final class AndroidSystem {
    /**
     * An entry lasts from the first start or bind until destroyIfIdle removes it.
     */
    private static final Map<ComponentName, Service> services = new HashMap<>();
    /**
     * A component that appears as any value here counts as bound.
     */
    private static final Map<ServiceConnection, ComponentName> connections = new HashMap<>();
    /**
     * A key here means the service counts as started; the value is the id of its most recent
     * start.
     */
    private static final Map<Service, Integer> lastStartIds = new HashMap<>();
    /**
     * One counter for all services; the constructor never resets it, so ids only rise.
     */
    private static int startId;
    private final Application app = RuntimeEnvironment.getApplication();

    /** The bindings part, installed by robolectric.properties in place of Robolectric's. */
    @Implements(Instrumentation.class)
    public static class Bindings extends ShadowInstrumentation {
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            ComponentName component = resolve(intent);
            // An intent that matches no service returns false, and the caller sees the bind fail.
            if (component == null) return false;
            // onBind runs at once on the caller's thread and creates the service if needed; only
            // the connection callback waits.
            IBinder binder = service(component, true).onBind(intent);
            connections.put(connection, component);
            // The callback is posted, so it arrives on a later looper pass. The check drops it if
            // the connection was unbound, or bound to another component, before that pass.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (connections.get(connection) == component)
                    connection.onServiceConnected(component, binder);
            });
            return true;
        }

        @Override
        protected void unbindService(ServiceConnection connection) {
            // Unbinding a connection that was never bound does nothing.
            ComponentName component = connections.remove(connection);
            if (component != null)
                destroyIfIdle(component);
        }
    }

    AndroidSystem() {
        // These maps are static and outlive each test, so every construction starts with no
        // services and no bindings.
        services.clear();
        connections.clear();
        lastStartIds.clear();
        try {
            // a new process: no index file is in memory and no receiver is registered yet
            field(AudioCacheService.class, "cacheMaps").set(null, null);
            field(LocalBroadcastManager.class, "mInstance").set(null, null);
            shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("ogg", "audio/ogg");
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // a file descriptor's media is known by its file and offset, as the device knows it
            Field descriptor = field(FileDescriptor.class, "fd");
            // For example, descriptor 42 opened on /data/x.ogg at offset 100 becomes
            // "/data/x.ogg@100", so two descriptors on the same file and offset give the same key.
            DataSource.setFileDescriptorTransform((fd, offset) -> {
                try {
                    return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + descriptor.getInt(fd))) + "@" + offset;
                } catch (IOException | IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
            Field source = field(DataSource.class, "dataSource");
            ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
                try {
                    // The suffix alone separates the stream from files: a source ending in
                    // "/stream" lasts 86400000 ms, 24 hours, and every other source lasts 3000 ms;
                    // the 0 is the preparation delay.
                    return new ShadowMediaPlayer.MediaInfo(((String) source.get(dataSource)).endsWith("/stream") ? 86400000 : 3000, 0);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs posted work, background broadcasts and started intents until done holds; the main
     * looper's clock moves on with real time, as the app's timestamps expect.
     */
    boolean runUntil(long timeoutMillis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Start and stop intents go out before the idle, so work they post runs in the same
            // pass.
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            // done is asked only after a full idle, so it sees everything that has been queued so
            // far.
            if (done.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                // Sleeping lets real time pass for background threads; idleFor then moves the
                // looper clock on by the same 10 ms, so delayed posts fire.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    void runFor(long millis) {
        // The predicate never holds, so this just loops for millis and ignores the false result.
        runUntil(millis, () -> false);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        // Creates the service if it is not running yet, so a test can fetch one before the app
        // starts it.
        return (T) service(new ComponentName(app, serviceClass), true);
    }

    /** Hands started intents to their services, with no looper work. */
    void deliverStartedServices() {
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            Service service = service(resolve(intent), true);
            // An intent that resolves to no service is dropped.
            if (service == null)
                continue;
            // Each start gets a fresh id. For example, starts with ids 7 and then 8 leave 8
            // recorded, so a later stopSelf(7) no longer stops the service.
            lastStartIds.put(service, ++startId);
            service.onStartCommand(intent, 0, startId);
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            ComponentName component = resolve(intent);
            if (services.containsKey(component)) {
                // stopService ends the started state whatever the id; the service lives on while
                // it is still bound.
                lastStartIds.remove(services.get(component));
                destroyIfIdle(component);
            }
        }
        // Walks a copy of the keys, because destroyIfIdle removes entries.
        for (ComponentName component : new ArrayList<>(services.keySet())) {
            Service service = services.get(component);
            ShadowService shadow = shadowOf(service);
            Integer last = lastStartIds.get(service);
            // A stop id of 0 counts as a plain stopSelf() and always stops; any other id must
            // equal the latest start id.
            if (last != null && shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == last)) {
                lastStartIds.remove(service);
                destroyIfIdle(component);
            }
        }
    }

    private static void destroyIfIdle(ComponentName component) {
        Service service = services.get(component);
        // A service that is still started or still bound stays; it is destroyed only when the
        // second of the two ends.
        if (service == null || lastStartIds.containsKey(service) || connections.containsValue(component))
            return;
        // The entry is removed before onDestroy, so a stop or unbind issued from onDestroy finds
        // no service and cannot destroy it twice.
        services.remove(component);
        service.onDestroy();
    }

    private static ComponentName resolve(Intent intent) {
        // An explicit intent needs no lookup; an implicit one goes through the package manager,
        // and null means no service matched.
        if (intent.getComponent() != null)
            return intent.getComponent();
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private static Service service(ComponentName component, boolean create) {
        if (component == null)
            return null;
        Service service = services.get(component);
        if (service == null && create) {
            try {
                // Built through Robolectric, so onCreate runs once, before any onStartCommand or
                // onBind.
                service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(component, service);
        }
        return service;
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
