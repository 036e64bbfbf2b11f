package com.lordenia.gims.sans.net;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import com.android.internal.view.menu.ContextMenuBuilder;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the platform's part under Robolectric: it creates the services that the app starts or
 * binds, hands them their intents and runs the main looper and the services' worker threads.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    /** Robolectric lists bound services among the started ones; these are the app's binds. */
    private final List<Intent.FilterComparison> binds = Arrays.asList(
            new Intent.FilterComparison(new Intent(app, AudioCacheService.class)),
            new Intent.FilterComparison(new Intent("com.lordenia.gims.sans.net.audio.action.START", null, app, AudioService.class)));
    private int startId;

    Host() {
        // Each test is a new start of the app: no receivers or caches are left from another one.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "caches");
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class);
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class);
        // The binders come from the same instances that are created below and kept in services, so
        // binding and starting reach one object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        services.put(AudioCacheService.class.getName(), cache.create().get());
        services.put(AudioService.class.getName(), audio.create().get());
    }

    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        // Other services are created on first use and reused for the life of this host.
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return type.cast(service);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Hands every started service its intents, as the main thread does, then lets the intent
     * services' worker threads handle theirs; again until no service is started.
     */
    void run() {
        // The main looper is idled before and after each round, and the rounds repeat while new
        // starts keep appearing.
        for (idle(); shadowOf(app).peekNextStartedService() != null; idle()) {
            // Each service is kept once, in the order it was first started.
            Set<Service> started = new LinkedHashSet<>();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                // Bind intents are skipped, because delivering them as starts would call
                // onStartCommand on a bound service.
                if (binds.contains(new Intent.FilterComparison(intent))) {
                    continue;
                }
                try {
                    Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                    // Start ids keep rising across all deliveries, as the platform hands them out.
                    service.onStartCommand(intent, 0, ++startId);
                    started.add(service);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            // An IntentService handles its intents on its own looper, which idling the main looper
            // does not run. The private field is read by reflection.
            for (Service service : started) {
                if (service instanceof IntentService) {
                    try {
                        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                        looper.setAccessible(true);
                        shadowOf((Looper) looper.get(service)).idle();
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
    }

    /** Runs the host until the condition holds, as the app's background work finishes. */
    void runUntil(BooleanSupplier condition) {
        // The wait is capped at 10 seconds; the 5 ms sleep lets the app's other threads move on.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            run();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The titles that the list's rows show. */
    static List<String> rowTitles(RecyclerView list) {
        View root = list.getRootView();
        // Measuring and laying out at the root's exact size makes the RecyclerView create its row
        // views. Without this it has no children.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    /** Builds a row's context menu as a long press does, and picks the entry with the title. */
    static MenuItem contextMenuItem(RecyclerView list, int position, String title) {
        // Layout must come first, so that the row at this position exists.
        rowTitles(list);
        ContextMenuBuilder menu = new ContextMenuBuilder(list.getContext());
        list.getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        // Returns null when no entry has the title; callers assert on that.
        return null;
    }
}
