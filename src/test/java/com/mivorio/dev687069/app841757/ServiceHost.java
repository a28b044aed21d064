package com.mivorio.dev687069.app841757;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;

/**
 * The host's part of Android that Robolectric leaves out: started and bound services' intents
 * reach the app's services on the main thread, as Android delivers them, and a service that is
 * neither started nor bound any more is destroyed.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ServiceHost extends ShadowContextImpl {

    /** A service that the host has created, with its start ids and its bound connections. */
    static final class Running {
        final Service service;
        boolean started;
        int lastStartId;
        IBinder binder;
        Intent bindIntent;
        final List<ServiceConnection> connections = new ArrayList<>();

        Running(Service service) {
            this.service = service;
        }
    }

    private static final Map<Class<?>, Running> running = new LinkedHashMap<>();

    /** The running instance of a service class, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T get(Class<T> type) {
        Running r = running.get(type);
        return r == null ? null : (T) r.service;
    }

    /** Destroys every running service, as Android does when the app's process ends. */
    public static void stopAll() {
        for (Running r : new ArrayList<>(running.values())) {
            r.service.onDestroy();
        }
        running.clear();
    }

    @Implementation
    protected ComponentName startService(Intent intent) {
        super.startService(intent);
        post(() -> {
            Running r = create(intent);
            r.started = true;
            r.service.onStartCommand(intent, 0, ++r.lastStartId);
        });
        return intent.getComponent();
    }

    @Implementation
    protected ComponentName startForegroundService(Intent intent) {
        return startService(intent);
    }

    @Implementation
    protected boolean stopService(Intent intent) {
        super.stopService(intent);
        Running r = running.get(serviceClass(intent));
        if (r != null) {
            r.started = false;
            destroyIfIdle(r);
        }
        return r != null;
    }

    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        post(() -> {
            Running r = create(intent);
            if (r.binder == null) {
                r.bindIntent = intent;
                r.binder = r.service.onBind(intent);
            }
            r.connections.add(connection);
            connection.onServiceConnected(intent.getComponent(), r.binder);
        });
        return true;
    }

    @Implementation
    protected void unbindService(ServiceConnection connection) {
        for (Running r : new ArrayList<>(running.values())) {
            if (r.connections.remove(connection) && r.connections.isEmpty()) {
                r.service.onUnbind(r.bindIntent);
                r.binder = null;
                destroyIfIdle(r);
            }
        }
    }

    @Resetter
    public static void reset() {
        running.clear();
    }

    /** Called when a service stops itself: it ends once its latest start has been handled. */
    static void stopped(Service service, int startId) {
        post(() -> {
            Running r = running.get(service.getClass());
            if (r != null && r.service == service && (startId < 0 || startId == r.lastStartId)) {
                r.started = false;
                destroyIfIdle(r);
            }
        });
    }

    private static Running create(Intent intent) {
        Class<?> type = serviceClass(intent);
        Running r = running.get(type);
        if (r == null) {
            r = new Running(Robolectric.buildService(type.asSubclass(Service.class), intent).create().get());
            running.put(type, r);
        }
        return r;
    }

    private static void destroyIfIdle(Running r) {
        if (!r.started && r.connections.isEmpty() && running.remove(r.service.getClass()) != null) {
            // A foreground service's notification goes with it.
            r.service.stopForeground(true);
            r.service.onDestroy();
        }
    }

    private static Class<?> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("No such service: " + intent, e);
        }
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** Tells the host when a service stops itself. */
    @Implements(Service.class)
    public static class StoppingService extends ShadowService {
        @RealObject
        private Service service;

        @Implementation
        protected void stopSelf() {
            super.stopSelf();
            stopped(service, -1);
        }

        @Implementation
        protected void stopSelf(int startId) {
            super.stopSelf(startId);
            stopped(service, startId);
        }
    }

    /** The same for IntentServices, which Robolectric shadows apart. */
    @Implements(IntentService.class)
    public static class StoppingIntentService extends StoppingService {
    }
}
