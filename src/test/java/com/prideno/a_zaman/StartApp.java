/*
 * Drives the app screen by screen for manual inspection. start serves content through AppHost,
 * registers media info with ShadowMediaPlayer and launches the launcher intent. It then repeats a
 * cycle for each tap: tap, runServices, launch whatever activity the tap started, then show. tap
 * tries list rows first, then options menu items, then the nearest clickable ancestor of a
 * matching text. find and printTexts walk only shown views, and show numbers each screenshot by
 * step, so two taps write files starting 0-, 1- and 2-.
 */
package com.prideno.a_zaman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The README's start command, not part of the normal test run (its name matches no test pattern):
 * mvn -B test -Dtest=StartApp [-Dtap="About"]. Launches the manifest's launcher activity under
 * Robolectric, prints the texts on screen and writes a PNG screenshot to target/screens; each
 * comma-separated text in -Dtap is then tapped (list row, menu item or view) and the screen it
 * opens is shown the same way. The app's services run as Android would run them (AppHost), the
 * bundled tracks play, and each screen's remote track (and Audio474274's expandable list), the
 * live stream and its statistics page are served on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void start() throws Exception {
        // Track-info lookups and cache tasks finish before each screen is shown.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every screen's bundled tracks play (under Robolectric the root lists each asset's path).
        Set<String> folders = new TreeSet<>();
        // TreeSet keeps each folder once and sorted, so the first folder, whose tone_2.wav becomes
        // the live stream, is the same on every run.
        for (String path : host.app.getAssets().list("")) {
            if (path.startsWith("Audio") && path.endsWith(".wav"))
                folders.add(path.substring(0, path.lastIndexOf('/')));
        }
        // Each screen's remote track (Audio474274's list names its own) is its bundled low tone served again.
        for (String folder : folders) {
            host.addTracks(folder, 250, null);
            // The served path uses only the first folder segment, e.g. Audio1/x gives
            // /Audio1/remote.wav.
            String remote = "/" + folder.substring(0, folder.indexOf('/')) + "/remote.wav";
            byte[] tone = host.app.getAssets().open(folder + "/tone_1.wav").readAllBytes();
            // serve returns the server's base address, which prefixed to the path gives the URL
            // the player is expected to open.
            String server = host.serve(remote, "audio/wav", path -> tone);
            // Registers a 250 ms duration and no preparation delay for that URL; ShadowMediaPlayer
            // throws on setDataSource for a source with no registered info.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server + remote), new ShadowMediaPlayer.MediaInfo(250, 0));
        }
        // The list names remote.wav relatively, so it resolves to /Audio474274/remote.wav, which
        // the loop above serves.
        host.serve("/Audio474274/tracks.m3u", "audio/x-mpegurl", path -> "#EXTINF:1,Remote tone\nremote.wav\n".getBytes());
        // The live stream four screens list, and its statistics page, which their track info reads.
        byte[] live = host.app.getAssets().open(folders.iterator().next() + "/tone_2.wav").readAllBytes();
        String server = host.serve("/live", "audio/wav", path -> live);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server + "/live"), new ShadowMediaPlayer.MediaInfo(250, 0));
        host.serve("/7.html", "text/html", path -> "<html><body>1,1,1,10,1,128,High tone</body></html>".getBytes());

        Intent intent = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Activity activity = launch(intent);
        show(activity, 0);
        int step = 0;
        // An unset or empty property splits to one blank entry, which is skipped, so only the
        // start screen is shown.
        for (String tap : System.getProperty("tap", "").split(",")) {
            if (tap.trim().isEmpty()) {
                continue;
            }
            System.out.println("tap: " + tap.trim());
            tap(activity, tap.trim());
            // Services the tap started run before the next activity is picked up and drawn.
            host.runServices();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // A tap that starts no activity keeps the current one, so show redraws it under the
            // next step number.
            if (next != null) {
                activity = launch(next);
            }
            show(activity, ++step);
        }
    }

    private Activity launch(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component; getComponent is used without a null check.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Services started while the activity was set up run before the screen is shown.
        host.runServices();
        return activity;
    }

    private static void tap(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        ListView list = find(root, ListView.class, null);
        // Only laid-out rows are children, so the adapter position adds the first visible
        // position, e.g. child 2 with first visible 5 clicks position 7.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), TextView.class, text) != null) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                return;
            }
        }
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (text.contentEquals(menu.getItem(i).getTitle())) {
                shadowOf(activity).clickMenuItem(menu.getItem(i).getItemId());
                return;
            }
        }
        View view = find(root, TextView.class, text);
        // Climbs from the matching text to the nearest ancestor with a click listener, such as a
        // label inside a clickable view. If none has a listener, the climb stops at the topmost
        // view, which is clicked anyway.
        while (view != null && !view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        if (view == null) {
            throw new AssertionError("nothing on screen reads " + text);
        }
        view.performClick();
    }

    /** The first shown view of the type (with the text, when given) in the tree. */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        // A hidden view and its whole subtree are skipped, so a hidden view never matches even
        // with the right text.
        if (!view.isShown()) {
            return null;
        }
        // Callers give a text only together with TextView.class, so the cast holds. The search is
        // pre-order, so a parent matches before its children.
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        // Texts that are empty are not printed, though their children still are.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void show(Activity activity, int step) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("screen " + step + ": " + activity.getClass().getSimpleName());
        printTexts(root);
        // setup has laid the decor view out, so under mdpi its size is the configured 360 by 640
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", step + "-" + activity.getClass().getSimpleName() + ".png");
        // Creates target/screens under the working directory when it is missing.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + file.getAbsolutePath());
    }
}
