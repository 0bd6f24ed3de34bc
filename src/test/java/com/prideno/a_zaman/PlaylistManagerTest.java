/*
 * Runs the same checks against every playlist manager in MANAGERS, each an IntentService named
 * Audio<number>_PlaylistManager whose action, broadcast and extra names are built from its row.
 * Intents are handed to onHandleIntent by reflection, then the main looper is drained so local
 * broadcasts reach the receiver; receivedNames reduces them to short names with any STATUS extra
 * appended. Each manager's static playlist and status are read and set through callStatic, and
 * seed installs the empty playlist that EXPAND works from before a run.
 */
package com.prideno.a_zaman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Each playlist manager's LOAD, EXPAND, SAVE and CANCEL through real service intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/** Screen number and the string family its manager exchanges with the screen. */
	private static final String[][] MANAGERS = {
			{"474274", "com.example.a_zaman"}, {"474293", "com.example.a_zaman"},
			{"474313", "com.prideno.a_zaman"}, {"474544", "com.prideno.a_zaman"},
			{"474547", "com.prideno.a_zaman"}, {"476635", "com.example.a_zaman"},
			{"476639", "com.example_dev.a_zaman"}, {"476644", "com.prideno.a_zaman"},
			{"476652", "com.alex_morgan.a_zaman"}, {"476653", "com.prideno.a_zaman"}};
	/**
	 * Suffixes joined to a manager's prefix and "broadcast." to form the names listened for.
	 */
	private static final String[] BROADCASTS = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	/**
	 * A single receiver reused for every manager; listen unregisters it before registering it
	 * again, so only one filter is active at a time.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	private static String prefix(String[] m) {
		// For example, row {"474313", family} gives "<family>.Audio474313.PlaylistManager.".
		return m[1] + ".Audio" + m[0] + ".PlaylistManager.";
	}

	private static String extra(String[] m, String name) {
		// Extra names use the family without the screen number.
		return m[1] + ".PlaylistManager.extra." + name;
	}

	private static Class<?> managerClass(String[] m) throws Exception {
		// The class is looked up in this test's package, whatever the row's string family.
		return Class.forName("com.prideno.a_zaman.Audio" + m[0] + "_PlaylistManager");
	}

	private static Object callStatic(String[] m, Class<?> returns, Object... args) throws Exception {
		// Takes the first static method with the wanted return type, the same number of parameters
		// and a first parameter that accepts args[0] (a null first argument matches any type).
		// getDeclaredMethods has no fixed order, so each shape used here must be unique within a
		// manager.
		for (Method method : managerClass(m).getDeclaredMethods()) {
			if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns && method.getParameterCount() == args.length
					&& (args.length == 0 || args[0] == null || method.getParameterTypes()[0].isInstance(args[0]))) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new AssertionError("no static " + returns + " in manager " + m[0]);
	}

	private IntentService service(String[] m) throws Exception {
		@SuppressWarnings("unchecked")
		Class<IntentService> type = (Class<IntentService>) managerClass(m);
		// Every call builds and creates a fresh instance.
		return Robolectric.buildService(type).create().get();
	}

	/** Runs one intent as the worker thread would, then delivers the broadcasts it sent. */
	private void handle(IntentService service, Intent intent) throws Exception {
		// Looked up on the concrete manager class and made accessible, because onHandleIntent is
		// protected.
		Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, intent);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	private void listen(String[] m) {
		received.clear();
		IntentFilter filter = new IntentFilter();
		for (String name : BROADCASTS)
			filter.addAction(prefix(m) + "broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	private List<String> receivedNames(String[] m) {
		List<String> names = new ArrayList<>();
		for (Intent intent : received) {
			// Strips the prefix and "broadcast.", so a STALE status gives
			// "PLAYLIST_NOT_LOADED:STALE".
			String name = intent.getAction().substring(prefix(m).length() + "broadcast.".length());
			names.add(intent.hasExtra(extra(m, "STATUS")) ? name + ":" + intent.getStringExtra(extra(m, "STATUS")) : name);
		}
		return names;
	}

	private Intent intent(String[] m, String action, String filename) {
		return new Intent(prefix(m) + "action." + action).putExtra(extra(m, "FILENAME"), filename);
	}

	private Intent expandIntent(String[] m) {
		// Every manager is given the same Audio474293 arrays, so each is expected to expand into a
		// four-track playlist.
		return intent(m, "EXPAND", "Audio" + m[0] + "_playlist.json")
				.putExtra(extra(m, "FILES_RES_ID"), R.array.Audio474293_track_files)
				.putExtra(extra(m, "TITLES_RES_ID"), R.array.Audio474293_track_titles)
				.putExtra(extra(m, "DESCRIPTIONS_RES_ID"), R.array.Audio474293_track_descriptions)
				.putExtra(extra(m, "TRACK_TYPES_RES_ID"), R.array.Audio474293_track_types)
				.putExtra(extra(m, "SAVE_AFTER_EXPANDING"), true);
	}

	/** What the screen hands over before EXPAND: an empty playlist naming its path. */
	private void seed(String[] m) throws Exception {
		// Only the path is set, so build yields a playlist with no tracks that names the folder to
		// expand.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.path = "Audio" + m[0] + "/playlist_904551_794654_" + m[0];
		callStatic(m, void.class, expander.build());
	}

	private IntentService cancelledService(String[] m) throws Exception {
		IntentService service = service(m);
		// CANCEL arrives through onStartCommand on the same instance, so that instance is already
		// cancelled when its next intent is handled.
		service.onStartCommand(new Intent(prefix(m) + "action.CANCEL"), 0, 1);
		return service;
	}

	@Test
	public void eachManagerLoadsWhatItsExpandAndSaveWrote() throws Exception {
		for (String[] m : MANAGERS) {
			seed(m);
			listen(m);
			handle(service(m), expandIntent(m));
			// SAVE_AFTER_EXPANDING gives two broadcasts in this order.
			assertEquals(m[0], List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), receivedNames(m));
			assertEquals(m[0], PlaylistStatus.SAVED, callStatic(m, PlaylistStatus.class, (ContextWrapper) app));
			Playlist expanded = (Playlist) callStatic(m, Playlist.class);
			assertEquals(m[0], 4, expanded.size());
			// The expanded playlist keeps the folder that seed gave it.
			assertEquals("Audio" + m[0] + "/playlist_904551_794654_" + m[0], expanded.folder);
			// The screen the notification opens stays with the expanded playlist.
			assertEquals(m[0], app.getClass().getName(), expanded.ownerClassName);

			listen(m);
			// A new instance reading the file just saved, which leaves the status FRESH.
			handle(service(m), intent(m, "LOAD", "Audio" + m[0] + "_playlist.json"));
			assertEquals(m[0], List.of("PLAYLIST_LOADED"), receivedNames(m));
			assertEquals(m[0], PlaylistStatus.FRESH, callStatic(m, PlaylistStatus.class, (ContextWrapper) app));
			Playlist loaded = (Playlist) callStatic(m, Playlist.class);
			// A new object with equal contents, so it really was read back from the file.
			assertNotSame(expanded, loaded);
			assertTrue(m[0], loaded.isEqualTo(expanded));
		}
	}

	@Test
	public void expandHandsTheExpandedPlaylistToThePlayer() throws Exception {
		// One player is kept across all managers and destroyed at the end.
		ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
		for (String[] m : MANAGERS) {
			seed(m);
			// The player holds the manager's seeded playlist, so the four tracks it shows
			// afterwards can only come from EXPAND handing it the expanded one.
			player.get().setPlaylist((Playlist) callStatic(m, Playlist.class));
			handle(service(m), expandIntent(m));
			assertEquals(m[0], 4, player.get().getPlaylist().size());
		}
		player.destroy();
	}

	@Test
	public void loadReportsStaleMissingAndCancelled() throws Exception {
		for (String[] m : MANAGERS) {
			seed(m);
			handle(service(m), expandIntent(m));
			File file = new File(app.getFilesDir(), "Audio" + m[0] + "_playlist.json");
			JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			// 2 × 86400000 ms is two days old, older than the default age limit that the first
			// LOAD applies.
			json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}

			listen(m);
			// In order: the default limit reports STALE, a zero MAX_AGE_MILLISECS still loads the
			// file, a missing file reports NOT_FOUND and a cancelled instance reports
			// CANCELLED_LOADING.
			handle(service(m), intent(m, "LOAD", file.getName()));
			handle(service(m), intent(m, "LOAD", file.getName()).putExtra(extra(m, "MAX_AGE_MILLISECS"), 0L));
			handle(service(m), intent(m, "LOAD", "missing.json"));
			handle(cancelledService(m), intent(m, "LOAD", file.getName()));
			assertEquals(m[0], List.of("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:NOT_FOUND",
					"ERROR:CANCELLED_LOADING"), receivedNames(m));
		}
	}

	@Test
	public void cancelledExpandReportsOneError() throws Exception {
		for (String[] m : MANAGERS) {
			seed(m);
			listen(m);
			// A cancelled EXPAND sends one error, with no EXPANDED or SAVED, and leaves its status
			// set.
			handle(cancelledService(m), expandIntent(m));
			assertEquals(m[0], List.of("ERROR:CANCELLED_EXPANDING"), receivedNames(m));
			assertEquals(m[0], PlaylistStatus.CANCELLED_EXPANDING, callStatic(m, PlaylistStatus.class, (ContextWrapper) app));
		}
	}

	@Test
	public void saveWithoutPlaylistIsAnError() throws Exception {
		for (String[] m : MANAGERS) {
			// Clears the manager's static playlist through its one-argument void method, so the
			// SAVE has nothing to write.
			callStatic(m, void.class, (Playlist) null);
			listen(m);
			handle(service(m), intent(m, "SAVE", "Audio" + m[0] + "_playlist.json"));
			assertEquals(m[0], List.of("ERROR:ERROR_SAVING"), receivedNames(m));
		}
	}
}
