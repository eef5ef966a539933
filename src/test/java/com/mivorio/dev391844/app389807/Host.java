package com.mivorio.dev391844.app389807;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.mivorio.dev391844.stubs.MediaServer;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The part of a device's work that Robolectric leaves out: media decoding info, the server
 * stand-in, started and bound services delivered to the real service classes, the loopers run.
 */
public final class Host {
    /**
     * One instance per service class for the current test. Started and bound intents both reach
     * it, so a bind and a start command act on the same object.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    // Robolectric also lists bindService intents as started: the plain ones are not delivered
    private static final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    /**
     * Never reset, so start ids keep rising across tests. Each delivered start command gets a
     * larger id than the one before.
     */
    private static int startId;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Call first in each test: each test has a new application, so its bound services are made anew. */
    public static void setUp() {
        // These instances belong to the previous test's application. Keeping them would deliver
        // this test's intents to objects of a dead app.
        services.clear();
        // the support LocalBroadcastManager is a static singleton: drop the old tests' receivers
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every data source reports a 1000 ms duration and no preparation delay, so playback
        // starts without real media and seeks up to 1000 stay in range.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaServer.start();
        try {
            // services is null when the manifest declares none; the loop then runs over an empty
            // array.
            ServiceInfo[] declared = app().getPackageManager()
                    .getPackageInfo(app().getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo info : declared == null ? new ServiceInfo[0] : declared) {
                Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
                // IntentServices get no bind mapping here; they are reached only as started
                // intents in run().
                if (!IntentService.class.isAssignableFrom(type)) {
                    // Robolectric matches a bind by the whole intent, else uses one default binder:
                    // the plain intent finds each service, the default is AudioService (bound with actions)
                    ComponentName name = new ComponentName(app(), type);
                    // service() creates and keeps the instance, so the returned binder comes from
                    // the same object that later start commands reach.
                    IBinder binder = service(type).onBind(new Intent(app(), type));
                    shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), type), name, binder);
                    // Kept so run() drops this plain intent when it comes back from the started
                    // list.
                    bindIntents.add(new Intent.FilterComparison(new Intent(app(), type)));
                    if (type == AudioService.class) {
                        shadowOf(app()).setComponentNameAndServiceForBindService(name, binder);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            // A package or declared class that cannot be found fails the test at once instead of
            // leaving a service unbound.
            throw new AssertionError(e);
        }
    }

    /** The running instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        Service s = services.get(type);
        if (s == null) {
            // Only onCreate runs here; onBind and onStartCommand come later from setUp and run().
            s = Robolectric.buildService(type).create().get();
            services.put(type, s);
        }
        return (T) s;
    }

    /** Delivers the started service intents and runs the main looper until both are quiet. */
    public static void run() {
        Intent intent;
        do {
            // Idle first, so posts that start services are queued before the started list is read.
            shadowOf(Looper.getMainLooper()).idle();
            // Each call takes one intent off the list; the loop ends only when a pass finds none.
            intent = shadowOf(app()).getNextStartedService();
            if (intent != null && !bindIntents.contains(new Intent.FilterComparison(intent))) {
                try {
                    // The component names the class; a start intent without one would end in a
                    // NullPointerException here.
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        } while (intent != null);
    }

    /** Runs the app (main looper, services, their worker threads) until the condition holds. */
    public static void runUntil(BooleanSupplier condition) {
        // Wall-clock deadline of 10 s. Each pass waits 10 ms, so a condition gets about 1000 polls
        // before failing.
        long end = System.currentTimeMillis() + 10000;
        run();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Run again after each wait so results that worker threads posted back to the main
            // looper are handled.
            run();
        }
    }

    /**
     * Runs the app until nothing it started is still working: the IntentServices' worker threads and
     * the AsyncTasks have ended what they were given, and what they posted back has been run.
     */
    public static void settle() {
        // Repeats because finished work may post more or start more services. It stops only when
        // the main looper is idle and no started intent is waiting.
        do {
            run();
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    // The IntentService's worker looper. A marker posted to it runs only after the
                    // intents queued before it.
                    Handler worker = new Handler(ReflectionHelpers.<Looper>getField(service, "mServiceLooper"));
                    await(worker::post);
                }
            }
            // The serial executor runs tasks one at a time in order, so the marker ends after
            // every earlier task.
            await(AsyncTask.SERIAL_EXECUTOR::execute);
        } while (!shadowOf(Looper.getMainLooper()).isIdle() || shadowOf(app()).peekNextStartedService() != null);
    }

    // Hands a marker to a worker and waits until the worker reaches it: all it had before is done
    private static void await(Consumer<Runnable> worker) {
        CountDownLatch reached = new CountDownLatch(1);
        // The marker only counts down. Reaching it proves the worker got through everything queued
        // ahead.
        worker.accept(reached::countDown);
        try {
            if (!reached.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("timed out");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Call last in a test that starts a screen: lets the work it started end, then pauses, stops and
     * destroys the screen as a device does, so that nothing of it reaches the next test.
     */
    public static void finish(ActivityController<? extends Activity> screen) {
        // Work still running when the screen is destroyed could reach the next test; settle first.
        settle();
        // Same order as on a device; destroy without pause and stop would skip the screen's own
        // teardown.
        screen.pause().stop().destroy();
        // The teardown itself may stop services or post work; wait for that too.
        settle();
    }

    /** Lets the app's clock move on, running what falls due (playback, blinking, delayed posts). */
    public static void advance(long millis) {
        // Moves the looper's clock by millis and runs the posts due by then. For example, 500 runs
        // a blink step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    /** The manifest's MAIN/LAUNCHER activities, resolved through PackageManager in manifest order. */
    public static List<ResolveInfo> launcherScreens() {
        // setPackage limits the query to this app's own launcher entries.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        return app().getPackageManager().queryIntentActivities(main, 0);
    }

    /** Starts a launcher screen (simple class name) as the launcher does; runs the app until its list has rows. */
    public static ActivityController<? extends Activity> startScreen(String name) {
        for (ResolveInfo info : launcherScreens()) {
            // The dot makes the simple name match whole: "x.Audio47053" matches "Audio47053",
            // "x.MyAudio47053" does not.
            if (info.activityInfo.name.endsWith("." + name)) {
                Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName(info.activityInfo.packageName, info.activityInfo.name);
                return start(intent);
            }
        }
        throw new AssertionError("no launcher entry " + name);
    }

    /** Starts the activity the intent names; runs the app until its list has rows. */
    public static ActivityController<? extends Activity> start(Intent intent) {
        ActivityController<? extends Activity> controller;
        try {
            // setup() takes the activity through create, start and resume, as a launch does.
            controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Both a missing adapter and an empty one count as not ready. A list that stays empty
        // fails after 10 s.
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return controller;
    }

    /** The view of a screen's list row, scrolled into view and laid out. */
    public static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Scroll first so the row's view holder exists after layout; otherwise the last line
        // throws on a null holder.
        list.scrollToPosition(position);
        // Measures at the list's current size; a list never laid out has size 0 and gives no rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
