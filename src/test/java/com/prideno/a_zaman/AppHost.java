/*
 * Drives the app's services by hand under Robolectric. Services are created lazily and kept one
 * per class, and runServices drains the queue of started intents into them. open, choose and click
 * run it after each user action, so tests see the settled result. The HTTP server and its system
 * property last for one test, and the static helpers read a screen's playlist views. hold must be
 * called before runServices drains the intents it is meant to keep back.
 */
package com.prideno.a_zaman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Hosts the app under Robolectric as Android would, for the screen tests and the start command: each
 * service is built once, the screens' two bind intents get the real binders, and every intent the app
 * starts is handed to its service. Also registers bundled tracks with the media shadows and serves
 * loopback HTTP. As a JUnit rule it stops its server after each test.
 */
final class AppHost extends ExternalResource {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so bind registration, intent hand-off and service(Class) all reach the
     * same created instance.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * A started intent that filterEquals one of these (same action, component and no data) is
     * taken for a bind and skipped.
     */
    private final List<Intent> binds = Arrays.asList(
            new Intent("com.prideno.a_zaman.audio.action.START", null, app, AudioService.class),
            new Intent(app, AudioCacheService.class));
    private final Set<String> holding = new HashSet<>();
    /** The intents started for held services, in order; they are not handed over. */
    final List<Intent> held = new ArrayList<>();
    private HttpServer server;
    /**
     * Counts onStartCommand calls across all services; the first hand-off gets start id 1.
     */
    private int startId;

    AppHost() {
        // A new process: no cache map is registered yet (the registry is static).
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Creating the services here means both exist, with onCreate run, before any screen binds
        // to them.
        for (Intent bind : binds) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                    service(bind.getComponent().getClassName()).onBind(bind));
        }
    }

    @Override
    protected void after() {
        if (server != null) {
            // The property is cleared too, so a later test never reads the stopped server's
            // address. JUnit makes a new AppHost for each test because the rule is an instance
            // field, so each test also gets a new server.
            server.stop(0);
            System.clearProperty("a_zaman.server");
        }
    }

    /** The running service of the type, created on first use. */
    <T extends Service> T service(Class<T> type) {
        return type.cast(service(type.getName()));
    }

    private Service service(String className) {
        return services.computeIfAbsent(className, name -> {
            try {
                // buildService(...).create() runs onCreate once. An unknown class name is a test
                // setup error and is thrown as AssertionError.
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** The intents started for these services are kept in held instead of being handed over. */
    void hold(Class<?>... types) {
        for (Class<?> type : types)
            holding.add(type.getName());
    }

    /**
     * Idles the main looper and hands each intent the app started to its service (an IntentService's
     * onHandleIntent, else onStartCommand), until none is left. Robolectric lists the bind intents
     * with them: those only bind.
     */
    void runServices() {
        // Idling first lets work the app posted to the main looper start its services before the
        // queue is read. The loop idles again after each hand-off, since a service may start more.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            String name = intent.getComponent().getClassName();
            if (binds.stream().anyMatch(intent::filterEquals))
                continue;
            if (holding.contains(name)) {
                // Held intents are never delivered; a test reads them from held in start order.
                held.add(intent);
            } else if (service(name) instanceof IntentService) {
                try {
                    // getDeclaredMethod looks only at the service's own class, so that class must
                    // declare onHandleIntent. Calling it directly runs the work on the test thread
                    // instead of a worker thread.
                    Method onHandleIntent = service(name).getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                    onHandleIntent.setAccessible(true);
                    onHandleIntent.invoke(service(name), intent);
                } catch (InvocationTargetException e) {
                    // The service's own exception is unwrapped, so a test failure shows it rather
                    // than the reflection wrapper.
                    throw new RuntimeException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            } else {
                service(name).onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /** Runs the services until done holds, for work that goes on off the main thread. */
    void runUntil(BooleanSupplier done) throws InterruptedException {
        // There are up to 500 rounds with a 10 ms sleep each, about 5 s of waiting before the
        // timeout. done is checked right after each round, so a job that has already finished
        // returns without sleeping.
        for (int i = 0; i < 500; i++) {
            runServices();
            if (done.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Taps the title on the start screen, as a user does, and opens the screen it starts; its services run. */
    <T extends Activity> ActivityController<T> open(Class<T> screen, String title) {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The row clicked is the title's index in the start_screen_titles array; a title not in
        // the array fails the assertion below.
        int row = Arrays.asList(app.getResources().getStringArray(R.array.start_screen_titles)).indexOf(title);
        assertTrue(title + " is listed", row >= 0);
        shadowOf(start.getListView()).performItemClick(row);
        Intent intent = shadowOf(start).getNextStartedActivity();
        // The started intent must name the expected screen class. That same intent, extras
        // included, is given to the screen's controller.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        runServices();
        return controller;
    }

    /** Each track in the asset folder plays for durationMs; its artist tag is artist(name) when artist is given. */
    void addTracks(String folder, int durationMs, Function<String, String> artist) throws IOException {
        // Data sources from asset descriptors are named by their start offset, so asset() and the
        // app's own opening of the same asset give equal keys for the shadows.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : app.getAssets().list(folder)) {
            DataSource source = asset(folder + "/" + name);
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
            if (artist != null)
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist.apply(name));
        }
    }

    /** The data source MediaPlayer and MediaMetadataRetriever are given for a bundled track. */
    DataSource asset(String path) throws IOException {
        try (AssetFileDescriptor afd = app.getAssets().openFd(path)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    /**
     * Serves body(request path) as type at path (and below it) on a loopback server, started on first
     * use with the system property a_zaman.server pointing at it; returns the server's address.
     */
    String serve(String path, String type, Function<String, byte[]> body) throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port. The server and the property are created
            // once and shared by every later serve call.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
            System.setProperty("a_zaman.server", "http://127.0.0.1:" + server.getAddress().getPort());
        }
        server.createContext(path, exchange -> {
            // body is applied on each request, so a test can change what it returns between
            // requests. An empty result gives length 0, which HttpServer takes as chunked.
            byte[] bytes = body.apply(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Picks the row's long-press menu item of the group and runs the services it starts. */
    void choose(Activity screen, int row, int group) {
        screen.onContextItemSelected(contextItem(screen, row, group));
        runServices();
    }

    /** Clicks the screen's view and runs the services it starts. */
    void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        runServices();
    }

    /** The screen's playlist rows. */
    static ViewGroup rows(Activity screen) {
        // The recycler's first child is the group whose children are the rows.
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    /** The text of the view with the id in each row, in order. */
    static List<String> rowTexts(Activity screen, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows(screen).getChildCount(); i++)
            texts.add(text(rows(screen).getChildAt(i), id));
        return texts;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The row's long-press menu as the screen and its adapter build it: its item of the group. */
    static MenuItem contextItem(Activity screen, int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu fills the builder through the row's own context-menu listeners, so the
        // items are those a long press would offer. The first item of the group wins.
        rows(screen).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        }
        throw new AssertionError("row " + row + " offers no group " + group);
    }
}
