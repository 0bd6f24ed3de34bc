/*
 * Drives AudioCacheService the way the app does, through start intents, and records the local
 * broadcasts that it and FileDownloader send, with tracks served by a loopback HTTP server. setUp
 * starts the server, listens for every broadcast name and builds the cache service. runUntil then
 * hands each queued service start to the matching Service instance and drains the main looper,
 * polling until a condition holds. The server sends 1000 bytes and waits on the release latch
 * before sending the other 2000, so a test that gives the latch a count of one can act while a
 * download is mid-stream. tearDown opens the latch before stopping the server, so no handler stays
 * blocked.
 */
package com.prideno.a_zaman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The offline cache driven as the app drives it: intents to AudioCacheService, whose own service
 * starts (FileDownloader, loader, saver) are delivered in turn, with tracks served on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra name; the receiver strips it, so actions holds short names
     * such as "AudioCache.broadcast.SAVED".
     */
    private static final String P = "com.prideno.a_zaman.";
    /**
     * Names from both layers are listened for, so a test can assert on the cache's own broadcasts
     * and on the downloader's underneath them.
     */
    private static final String[] BROADCASTS = {"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
            "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED",
            "AudioCache.broadcast.LOADED", "FileDownloader.broadcast.DOWNLOADING",
            "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per class name: computeIfAbsent makes repeated starts reach the same object,
     * and removing an entry forces a freshly created one.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Filled in arrival order while the main looper is drained, so it only grows during runUntil.
     */
    private final List<String> actions = new ArrayList<>();
    /**
     * A count of zero makes await return at once, so the whole body is served without a pause;
     * tests that need a download held mid-stream replace it with a count of one before sending.
     */
    private CountDownLatch release = new CountDownLatch(0);
    private HttpServer server;
    private String base;
    private AudioCacheService cache;
    /**
     * Incremented for each delivered start, so every onStartCommand call gets a new, increasing
     * id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each request its own thread, so a handler blocked on the latch does
        // not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("missing.mp3")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // 3000 zero bytes; tests expect a finished file of exactly this length.
            byte[] body = new byte[3000];
            // Only .html paths get an HTML type, which gives the downloader a response of a type
            // it can refuse; every other path is served as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            // The first 1000 bytes are flushed before the wait, so the client sees data and
            // progress while the rest is held back.
            out.write(body, 0, 1000);
            out.flush();
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            // Offset 1000 and length 2000 finish the body: 1000 + 2000 = 3000 bytes, matching the
            // declared length.
            out.write(body, 1000, 2000);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        // The registry of maps is static, so it outlives each test's application.
        AudioCacheService.registerCache("audio_cache.dat", null);
        IntentFilter filter = new IntentFilter();
        for (String action : BROADCASTS) {
            filter.addAction(P + action);
        }
        // Every category on an incoming intent must appear in the filter, so listing
        // CATEGORY_DEFAULT keeps broadcasts that carry it matching.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction().substring(P.length()));
            }
        }, filter);
        // Built through the same map that runUntil uses, so intents addressed to AudioCacheService
        // reach this very instance.
        cache = (AudioCacheService) service(AudioCacheService.class.getName());
    }

    @After
    public void tearDown() {
        // Counting down first releases any handler still waiting, so stop does not leave a request
        // thread blocked.
        release.countDown();
        server.stop(0);
    }

    /**
     * Creates the service with Robolectric and runs onCreate before caching it; an unknown class
     * name fails the test with an AssertionError.
     */
    private Service service(String className) {
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Delivers the services' starts and the main looper's work until done holds. */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds with a 10 ms sleep each, about ten seconds plus work, before the
        // final assertion fails the test.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Intent next;
            // The loop polls again after each delivery, so starts that a service issues while
            // handling one, such as the cache starting FileDownloader, are delivered in the same
            // round.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                service(next.getComponent().getClassName()).onStartCommand(next, 0, ++startId);
            }
            // Runs the work posted to the main looper, including delivery of local broadcasts to
            // the receiver.
            shadowOf(Looper.getMainLooper()).idle();
            // Gives the server and download threads time to progress between rounds.
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private void send(String action, String url) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", url);
        app.startService(intent);
    }

    private String download(String name) throws InterruptedException {
        String url = base + name;
        send("DOWNLOAD", url);
        // Waits on the item's state rather than on a broadcast, so it holds even when the
        // broadcasts have already been counted.
        runUntil(() -> cache.getItem(url).state == CacheItem.CacheState.DOWNLOADED);
        return url;
    }

    @Test
    public void downloadIsOnDiskAndSurvivesANewService() throws Exception {
        // Backs the map with a named file, so a SAVED broadcast is expected after the download.
        cache.switchFile("audio_cache.dat");
        String url = download("track.mp3");
        // The map is written after the download finishes, so the restart below waits for SAVED or
        // it could read an older file.
        runUntil(() -> actions.contains("AudioCache.broadcast.SAVED"));

        assertTrue(actions.containsAll(Arrays.asList("FileDownloader.broadcast.DOWNLOADING",
                "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED",
                "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED")));
        String path = cache.getFilePath(url);
        // 3000 bytes shows both halves of the body reached disk.
        assertEquals(3000, new File(path).length());
        assertTrue(cache.isDownloaded(url));

        cache.onDestroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Dropping the cached instance makes the next call build a new service, so the item's
        // state can only come from the saved file.
        services.remove(AudioCacheService.class.getName());
        AudioCacheService restarted = (AudioCacheService) service(AudioCacheService.class.getName());
        restarted.switchFile("audio_cache.dat");
        // LOADED shows the new instance has read the map back before its state is checked.
        runUntil(() -> actions.contains("AudioCache.broadcast.LOADED"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getItem(url).state);
        assertEquals(path, restarted.getFilePath(url));
    }

    @Test
    public void cancelMidDownloadLeavesNoFile() throws Exception {
        // Holds the server after the first 1000 bytes, so the download is still in progress when
        // it is cancelled.
        release = new CountDownLatch(1);
        String url = base + "slow.mp3";
        send("DOWNLOAD", url);
        runUntil(() -> actions.contains("AudioCache.broadcast.DOWNLOADING"));
        // Captured before cancelling, so the check afterwards looks where the file would have
        // been.
        String path = cache.getFilePath(url);

        cache.cancelDownload(url);
        // Delivers the starts that cancelDownload queued before the server is let go.
        runUntil(() -> shadowOf(app).peekNextStartedService() == null);
        // Releasing the server lets the rest of the body arrive at a download that is already
        // cancelled.
        release.countDown();
        runUntil(() -> cache.getItem(url).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(path).exists());
        assertFalse(actions.contains("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void downloadEndingAfterAFileSwitchIsRecordedInItsOwnFile() throws Exception {
        release = new CountDownLatch(1);
        String url = base + "slow.mp3";
        cache.switchFile("audio_cache.dat");
        send("DOWNLOAD", url);
        runUntil(() -> actions.contains("AudioCache.broadcast.DOWNLOADING"));

        // Switches the active map while the download is held, so it finishes after its file is no
        // longer the active one.
        cache.switchFile("Audio474274_cache.dat");
        release.countDown();
        runUntil(() -> actions.contains("AudioCache.broadcast.DOWNLOADED"));
        // The newly active map never learns of the download begun under the other file.
        assertFalse(cache.isTracked(url));
        try (InputStream in = app.openFileInput("audio_cache.dat")) {
            // Reads the first file straight from disk, which shows the finished state and the
            // complete flag were written to the file active when the download began.
            CacheItem item = AudioCacheMap.read(in).getItem(url);
            assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
            assertTrue(item.complete);
        }
    }

    @Test
    public void notFoundAndRefusedTypeAreErrors() throws Exception {
        String missing = base + "missing.mp3";
        String page = base + "page.html";
        // Two requests in flight at once; each is answered on its own server thread.
        send("DOWNLOAD", missing);
        send("DOWNLOAD", page);
        runUntil(() -> cache.getItem(missing).state == CacheItem.CacheState.ERROR
                && cache.getItem(page).state == CacheItem.CacheState.ERROR);
        // Exactly one ERROR each: one for the 404 and one for the refused HTML type.
        assertEquals(2, actions.stream().filter("AudioCache.broadcast.ERROR"::equals).count());
        assertFalse(cache.isDownloaded(missing) || cache.isDownloaded(page));
        // The refused HTML response leaves no file behind.
        assertFalse(new File(cache.getFilePath(page)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = download("track.mp3");
        File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());

        // Goes through a DELETE intent rather than a direct call, as a screen would.
        send("DELETE", url);
        runUntil(() -> actions.contains("AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(url));
    }

    @Test
    public void deleteAnsweringAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        String url = download("track.mp3");
        File file = new File(cache.getFilePath(url));

        // Asks for the delete and destroys the service at once; the instance stays in services, so
        // runUntil still delivers the queued starts and the DELETED broadcast is still sent.
        cache.deleteCache(url);
        cache.onDestroy();
        runUntil(() -> actions.contains("AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
    }

    /** FileDownloader as any caller may start it. */
    @Test
    public void aFolderDestinationTakesTheNameInTheUrl() throws Exception {
        File dir = new File(app.getFilesDir(), "tracks");
        assertTrue(dir.mkdirs());
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", base + "track.mp3");
        // TO_PATH names an existing directory, so the downloader has to derive the file name.
        intent.putExtra(P + "extra.TO_PATH", dir.getPath());
        app.startService(intent);
        runUntil(() -> actions.contains("FileDownloader.broadcast.DOWNLOADED"));
        // The file takes its name from the last segment of the URL, "track.mp3", inside the given
        // folder.
        assertEquals(3000, new File(dir, "track.mp3").length());
    }

    @Test
    public void aRequestWithoutExtrasIsReportedAsAnError() throws Exception {
        // Neither FROM_URI nor TO_PATH is set, so FileDownloader reports ERROR.
        app.startService(new Intent(app, FileDownloader.class));
        runUntil(() -> actions.contains("FileDownloader.broadcast.ERROR"));
    }

    @Test
    public void mergeAndDeleteFoldsAScreensOldCacheFileIn() throws Exception {
        String url = base + "old.mp3";
        // A map built in memory and written under the old screen's file name stands for what an
        // older cache left on disk.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilename(url, "old.mp3");
        old.setComplete(url, true);
        old.setStatus(url, CacheItem.CacheState.DOWNLOADED);
        try (OutputStream out = app.openFileOutput("Audio474274_cache.dat", Context.MODE_PRIVATE)) {
            old.write(out);
        }

        cache.switchFile("audio_cache.dat");
        // Folds the old file's entries into the active map.
        cache.mergeAndDelete("Audio474274_cache.dat");
        runUntil(() -> actions.contains("AudioCache.broadcast.LOADED"));
        assertTrue(cache.isDownloaded(url));
        // The stored bare file name is resolved against AudioCacheMap's directory.
        assertEquals(new File(AudioCacheMap.getDirectory(), "old.mp3").getPath(), cache.getFilePath(url));
        // Polled because the old file may be deleted only after the LOADED broadcast.
        runUntil(() -> !app.getFileStreamPath("Audio474274_cache.dat").exists());
    }
}
