/*
 * Checks Playlist's rules under Robolectric. Each test builds its own playlist from parallel file,
 * title and type arrays through PlaylistExpander. The tests then step it with advance and
 * previous, shuffle it, save and reload it as JSON through PlaylistLoader, or expand an M3U list
 * served by a loopback HttpServer. Nothing is shared between tests except the application context,
 * which the file round trip and isExpandable receive.
 */
package com.prideno.a_zaman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/** The playlist rules: advancing by repeat mode, shuffling, JSON round trip and expansion. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds size asset items named tone_0.wav upward with titles Tone 0 upward, passing the
	 * titles array as both middle arguments of expand; size 3 gives tone_0.wav to tone_2.wav.
	 */
	private static Playlist playlist(int size) {
		String[] files = new String[size], titles = new String[size], types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "tone_" + i + ".wav";
			titles[i] = "Tone " + i;
			types[i] = "asset";
		}
		return new Playlist.PlaylistExpander("Audio1/list", "list").expand(files, titles, titles, types).build();
	}

	@Test
	public void advanceFollowsRepeatMode() {
		Playlist p = playlist(3);
		// At the last index, with the repeat mode the playlist starts with, a manual advance
		// returns false and leaves the index at 2, so the list does not wrap.
		p.setCurrentIndex(2);
		assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.getCurrentIndex());

		// With ALL_TRACKS an automatic advance wraps from 2 to 0, and previous wraps back from 0
		// to 2.
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(p.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());

		// With ONE_TRACK the reason decides: an automatic advance stays on index 1.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.setCurrentIndex(1);
		assertTrue(p.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(1, p.getCurrentIndex());
		// A manual advance under ONE_TRACK still moves on, from 1 to 2.
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsEveryItemOnce() {
		Playlist p = playlist(10);
		// The loop records the current index, then advances until advance returns false. Every add
		// must be new and all 10 must appear, so the item current after shuffle comes first and
		// each other item follows exactly once.
		p.setCurrentIndex(3);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		Set<Integer> played = new HashSet<>();
		do {
			assertTrue(played.add(p.getCurrentIndex()));
		} while (p.advance(Playlist.AdvanceReason.MANUAL));
		// Once the end of the shuffled order is reached, advance keeps returning false.
		assertEquals(10, played.size());
		assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));
	}

	@Test
	public void jsonRoundTripKeepsItemsAndModes() throws Exception {
		Playlist p = playlist(5);
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.setCurrentIndex(4);
		p.shuffle();
		// Saves through a loader wrapping p, then reads the file back through a fresh loader, as a
		// separate load and read step.
		new Playlist.PlaylistLoader(p).savePlaylistToFile(app, "round_trip.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.loadPlaylistFromFile(app, "round_trip.json");
		// lastModified is compared with currentTimeMillis, so it is in milliseconds and must fall
		// within the minute since the save.
		assertTrue(System.currentTimeMillis() - loader.lastModified < 60000L);
		Playlist loaded = loader.readPlaylist(app);
		// Items and order are checked separately, so the shuffled order must survive the file as
		// well as the items.
		assertTrue(loaded.isEqualTo(p));
		assertTrue(loaded.hasSameOrder(p));
		assertEquals(4, loaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		// The folder is the first argument given to PlaylistExpander when p was built.
		assertEquals("Audio1/list", loaded.folder);
	}

	@Test
	public void expansionFetchesListedTracks() throws Exception {
		// Port 0 lets the system pick a free loopback port, read back into base.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/list.m3u", exchange -> {
			// One #EXTINF entry with the title First, a blank line, then a relative path with no
			// #EXTINF. Paths must resolve against the list's URL, and the untitled entry must take
			// the title of the list's own row, Listed.
			byte[] body = "#EXTM3U\n#EXTINF:3,First\none.wav\n\nsub/two.wav\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			String[] files = {"tone.wav", base + "list.m3u"}, titles = {"Tone", "Listed"}, types = {"asset", "playlist"};
			Playlist p = new Playlist.PlaylistExpander("Audio2/list", "list").expand(files, titles, titles, types).build();
			// Three items: the asset plus the two tracks the list names, which take the place of
			// the playlist row; the blank line adds nothing.
			assertEquals(3, p.size());
			assertTrue(p.getItem(0).isAsset());
			// one.wav resolves against the list URL's directory, giving base + one.wav;
			// sub/two.wav keeps its subfolder.
			assertEquals(base + "one.wav", p.getTrackUri(1));
			assertEquals("First", p.getItem(1).title);
			assertTrue(p.getItem(1).isDownloadable());
			assertEquals(base + "sub/two.wav", p.getTrackUri(2));
			assertEquals("Listed", p.getItem(2).title);

			// HttpServer answers 404 for a path with no context, and a list that fails to load
			// makes build return null rather than a shorter playlist.
			files[1] = base + "missing.m3u";
			assertNull(new Playlist.PlaylistExpander("Audio2/list", "list").expand(files, titles, titles, types).build());

			// Cancelled before expand runs, the expander builds null and still reports itself
			// cancelled afterwards.
			Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("Audio2/list", "list");
			cancelled.cancel();
			assertNull(cancelled.expand(files, titles, titles, types).build());
			assertTrue(cancelled.isCancelled());
		} finally {
			server.stop(0);
		}
		// Two screens' track type and file arrays: the 474274 arrays must hold something to
		// expand, the 474293 arrays nothing.
		assertTrue(Playlist.isExpandable(app, R.array.Audio474274_track_types, R.array.Audio474274_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio474293_track_types, R.array.Audio474293_track_files));
	}
}
