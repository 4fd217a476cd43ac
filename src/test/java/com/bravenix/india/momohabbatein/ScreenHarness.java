/*
 * Stands in for the Android system around a screen under test. launch registers bind targets for
 * the audio services, finds the screen's activity among the package's launcher entries and sets it
 * up; every later call works on that activity through controller, so launch must come first.
 * Started and bound services come from one map, so a bind and a start reach the same instance.
 * settle drains the started services, idles the main looper and gives background threads time, and
 * each helper that simulates a tap or menu choice calls it afterwards so the test sees the settled
 * screen.
 */
package com.bravenix.india.momohabbatein;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part for the screen tests: starts a screen from its launcher entry, runs the
 * services it starts or binds (one instance each), and lets the main looper and tasks run.
 */
class ScreenHarness {
    static final String P = "com.bravenix.india.momohabbatein.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name and filled lazily by service, so each service class has one instance for
     * the whole harness.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Null until launch succeeds; activity() and the helpers built on it need a launched screen.
     */
    ActivityController<? extends AndromoActivity> controller;

    /** The media server stand-in on the port the track arrays name; waits while another run holds it. */
    static MediaServer startServer() throws Exception {
        // Tries up to 121 times one second apart, so it waits about two minutes for a port held by
        // another run before rethrowing the BindException.
        for (int i = 0; ; i++) {
            try {
                return MediaServer.start(MediaServer.DEFAULT_PORT);
            } catch (BindException e) {
                if (i == 120) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    AndromoActivity launch(String screen) throws Exception {
        // Every media source reports a 60000 ms duration and no preparation delay, so playback can
        // prepare without real files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Binds are registered before setup because the activity may bind while it is being
        // created or started.
        bindable(AudioService.class, P + "audio.action.START");
        bindable(AudioService.class, P + "audio.action.PLAY");
        bindable(AudioCacheService.class, P + "AudioCache.action.START");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        for (ResolveInfo ri : app.getPackageManager().queryIntentActivities(main, 0)) {
            // Matches on the class-name suffix, so launch("Foo") picks a launcher activity whose
            // name ends in .Foo.
            if (ri.activityInfo.name.endsWith("." + screen)) {
                controller = Robolectric.buildActivity(Class.forName(ri.activityInfo.name)
                        .asSubclass(AndromoActivity.class), new Intent(main).setClassName(app, ri.activityInfo.name))
                        .setup();
                // setup runs the activity through create, start and resume; settle then runs
                // whatever services and tasks that started.
                settle();
                return controller.get();
            }
        }
        throw new AssertionError("No launcher entry " + screen);
    }

    AndromoActivity activity() {
        return controller.get();
    }

    <T extends Service> T service(Class<T> cls) {
        Service s = services.get(cls.getName());
        if (s == null) {
            // Created with create() only, so its onStartCommand or onHandleIntent runs later
            // through settle.
            s = Robolectric.buildService(cls).create().get();
            services.put(cls.getName(), s);
        }
        return cls.cast(s);
    }

    private void bindable(Class<? extends Service> cls, String action) {
        Intent intent = new Intent(action, null, app, cls);
        // Answers a bind for this intent with the binder from the harness's one instance of the
        // service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), service(cls).onBind(intent));
    }

    /** Runs started services (an IntentService's work on this thread), the main looper and tasks. */
    void settle() throws Exception {
        // Thirty rounds, because work done in one round can start more services or post more
        // messages for the next.
        for (int i = 0; i < 30; i++) {
            Intent started;
            // getNextStartedService removes each intent as it returns it, so the inner loop ends
            // once the queue is drained.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                Service s = service(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class));
                if (s instanceof IntentService) {
                    // onHandleIntent is protected, so reflection calls it directly and the work
                    // runs synchronously on the test thread instead of on a worker thread.
                    Method work = s.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                    work.setAccessible(true);
                    work.invoke(s, started);
                } else {
                    // Other services get the intent through onStartCommand with start id 1.
                    s.onStartCommand(started, 0, 1);
                }
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // The short sleep gives background threads time to post results for the next round.
            Thread.sleep(10);
        }
    }

    Menu optionsMenu() {
        return ((Toolbar) activity().findViewById(R.id.toolbar)).getMenu();
    }

    void selectOption(int id) throws Exception {
        activity().onOptionsItemSelected(optionsMenu().findItem(id));
        settle();
    }

    /** Whether the options menu, prepared anew, checks the item. */
    boolean checked(int id) {
        // Prepares the menu first so the checked states reflect the activity's current state.
        activity().onPrepareOptionsMenu(optionsMenu());
        return optionsMenu().findItem(id).isChecked();
    }

    /** The context menu of a row as the screen fills it: one item per entry, group = action. */
    List<MenuItem> contextMenu(int row) {
        final List<MenuItem> items = new ArrayList<>();
        // A proxy stands in for ContextMenu: each four-argument add call becomes a RoboMenuItem
        // with that group, id and title resource, dropping the order argument, while other calls
        // return the proxy when their return type allows chaining and null otherwise.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4) {
                        RoboMenuItem item = new RoboMenuItem(app);
                        item.setGroupId((Integer) args[0]);
                        item.setItemId((Integer) args[1]);
                        item.setTitle((Integer) args[3]);
                        items.add(item);
                        return item;
                    }
                    return method.getReturnType().isInstance(proxy) ? proxy : null;
                });
        ((PlaylistAdapter.ItemContextMenuListener) activity()).onCreateItemContextMenu(menu, row);
        return items;
    }

    List<Integer> contextGroups(int row) {
        List<Integer> groups = new ArrayList<>();
        for (MenuItem item : contextMenu(row)) {
            groups.add(item.getGroupId());
        }
        return groups;
    }

    void selectContext(int group, int row) throws Exception {
        for (MenuItem item : contextMenu(row)) {
            // Selects the first entry in the requested group and settles once it is handled.
            if (item.getGroupId() == group) {
                activity().onContextItemSelected(item);
                settle();
                return;
            }
        }
        throw new AssertionError("No context entry " + group + " for row " + row);
    }

    RecyclerView list() {
        return (RecyclerView) activity().findViewById(R.id.recycler);
    }

    List<String> rows(int id) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = list();
        // Measuring and laying out at 1080 by 4000 pixels makes the RecyclerView bind view
        // holders, which findViewHolderForAdapterPosition needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(id))
                    .getText().toString());
        }
        return texts;
    }

    void tapRow(int row) throws Exception {
        // Laying out first makes the row's view holder exist before it is clicked.
        rows(R.id.row_title);
        list().findViewHolderForAdapterPosition(row).itemView.performClick();
        settle();
    }

    void tap(int id) throws Exception {
        activity().findViewById(id).performClick();
        settle();
    }

    String text(int id) {
        return ((TextView) activity().findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The text of the next share the screen started. */
    String sharedText() {
        // Takes the next started activity off the queue, so successive calls return successive
        // shares.
        Intent send = shadowOf(activity()).getNextStartedActivity();
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
