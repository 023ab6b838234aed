package com.prineRo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app's services under Robolectric, which binds real services
 * (robolectric.bindRealServices) but only records started ones: each started intent is handed to
 * the one instance of its manifest service, created on first use and shared with its bindings,
 * and a service that stopped itself with its latest start id and has no bindings is destroyed.
 * Robolectric keeps the app's static fields from test to test; those that a new process would not
 * have are cleared here. ShadowMediaPlayer stands in for the audio device: every file plays for
 * three seconds (the length of the sox-made tracks) and the live stream does not end; the MIME
 * type table knows the tracks' ogg files.
 */
final class AndroidSystem {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<ComponentName, Object> records;
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    private int startId;

    @SuppressWarnings("unchecked")
    AndroidSystem() {
        try {
            Object bound = field(ShadowInstrumentation.class, "realBoundServices").get(Shadow.extract(ShadowInstrumentation.getInstrumentation()));
            records = (Map<ComponentName, Object>) field(bound.getClass(), "records").get(bound);
            // a new process: no index file is in memory and no receiver is registered yet
            field(AudioCacheService.class, "cacheMaps").set(null, null);
            field(LocalBroadcastManager.class, "mInstance").set(null, null);
            shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("ogg", "audio/ogg");
            Field source = field(DataSource.class, "dataSource");
            ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
                try {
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
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    void runFor(long millis) {
        runUntil(millis, () -> false);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        return (T) service(new ComponentName(app, serviceClass), true);
    }

    private void deliverStartedServices() {
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            Service service = service(resolve(intent), true);
            if (service == null)
                continue;
            lastStartIds.put(service, ++startId);
            service.onStartCommand(intent, 0, startId);
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            ComponentName component = resolve(intent);
            Service service = service(component, false);
            if (service != null)
                destroyIfUnbound(component, service);
        }
        for (Map.Entry<ComponentName, Object> entry : new ArrayList<>(records.entrySet())) {
            Service service = service(entry.getKey(), false);
            if (service == null || !lastStartIds.containsKey(service))
                continue;
            ShadowService shadow = shadowOf(service);
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartIds.get(service)))
                destroyIfUnbound(entry.getKey(), service);
        }
    }

    private void destroyIfUnbound(ComponentName component, Service service) {
        try {
            Object record = records.get(component);
            if (!((Set<?>) field(record.getClass(), "connections").get(record)).isEmpty())
                return;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        records.remove(component);
        lastStartIds.remove(service);
        service.onDestroy();
    }

    private ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null)
            return intent.getComponent();
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private Service service(ComponentName component, boolean create) {
        if (component == null)
            return null;
        try {
            Object record = records.get(component);
            if (record == null) {
                if (!create)
                    return null;
                Class<?> recordClass = Class.forName("org.robolectric.shadows.RealBoundServices$ServiceRecord");
                Constructor<?> constructor = recordClass.getDeclaredConstructor(ComponentName.class);
                constructor.setAccessible(true);
                record = constructor.newInstance(component);
                Method createMethod = recordClass.getDeclaredMethod("create");
                createMethod.setAccessible(true);
                createMethod.invoke(record);
                records.put(component, record);
            }
            return (Service) field(record.getClass(), "service").get(record);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
