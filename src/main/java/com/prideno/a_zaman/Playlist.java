/*
 * Keeps an ordered list of AudioItems with a current index, a separate shuffle order, and repeat
 * and shuffle modes, and moves through them for the service. advance and previous walk positions
 * of the order in SHUFFLE mode and raw indexes otherwise. PlaylistExpander turns resource entries
 * into items, fetching any PLAYLIST entry over HTTP, and build() copies its settings into a new
 * Playlist. PlaylistLoader saves one playlist's fields, order and items as JSON, or loads such a
 * file and rebuilds the playlist. Both helpers run once, and their state only moves out of RUNNING
 * once.
 */
package com.prideno.a_zaman;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks: its items, the current index, the shuffle order and the repeat mode.
 * It is built by a PlaylistExpander from the four parallel resource arrays (files, titles,
 * descriptions, track types), and saved and loaded as JSON by a PlaylistLoader.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** MANUAL is the user's next; AUTOMATIC is the end of a track, which ONE_TRACK repeats. */
	public enum AdvanceReason { MANUAL, AUTOMATIC }

	public enum PlaylistSource { AUTOMATIC }

	/** The expander's path: it names the playlist and, unless set apart, its asset folder. */
	public String playlistId;
	public String name;
	/** Asset folder: an asset item is opened as folder + "/" + uri. */
	public String folder;
	public PlaylistSource source;
	public String ownerClassName;
	public String description, imageUrl, author, link, category, prefix, suffix, extension;
	/** The resource entries the playlist was built from, before expansion. */
	public String[] files, titles, descriptions, trackTypes;
	public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public volatile RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Mirrors the service's state; AudioService.setState and setPlaylist write it.
	 */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items;
	/** Play order in SHUFFLE mode: order[position] is an item index. */
	private int[] order;
	/**
	 * -1 means no current track; setCurrentIndex turns any invalid index into -1.
	 */
	private int currentIndex = -1;

	Playlist(String playlistId, List<AudioItem> items) {
		this.playlistId = playlistId;
		this.items = items;
		// The order is sized once to the item count and starts as the identity, so SHUFFLE mode
		// before any shuffle() still plays in list order.
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
	}

	/** Called before isEqualTo; the comparisons read only the two lists, so nothing is prepared. */
	public static void prepareComparison() {
	}

	/** True when some entry of the types array names a list of tracks and has a file. */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesArrayRes);
		String[] files = res.getStringArray(filesArrayRes);
		// Stops at the shorter array. A type name that is not a TrackType constant throws
		// IllegalArgumentException from fromName.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST && !TextUtils.isEmpty(files[i]))
				return true;
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getTrackUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		// -1 never matches, even when no track is current.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// areSame compares uri, title and type, so when duplicates exist the first matching
			// copy wins.
			if (AudioItem.areSame(items.get(i), item))
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri))
				return i;
		}
		return -1;
	}

	private int position() {
		// In SEQUENTIAL mode the position is the index itself. In SHUFFLE mode it is where
		// currentIndex sits in order, or -1 when there is no current track. Example: order [2, 0,
		// 1] with currentIndex 0 gives position 1.
		if (shuffleMode != ShuffleMode.SHUFFLE)
			return currentIndex;
		for (int p = 0; p < order.length; p++) {
			if (order[p] == currentIndex)
				return p;
		}
		return -1;
	}

	private void moveTo(int position) {
		// Maps a position back to an item index: with order [2, 0, 1], position 2 selects item 1.
		currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	/**
	 * Moves to the next track in play order. ONE_TRACK repeats the track at an AUTOMATIC advance;
	 * ALL_TRACKS wraps from the last track to the first. Returns false at the end of the list,
	 * where the index stays.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty())
			return false;
		// Returns true without moving, so the service prepares the same item again. With no
		// current track it falls through and starts at the first position.
		if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.AUTOMATIC && currentIndex != -1)
			return true;
		// With no current track, position -1 gives next 0, the first track in play order.
		int next = position() + 1;
		if (next >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			next = 0;
		}
		moveTo(next);
		return true;
	}

	/** Moves to the previous track in play order; ALL_TRACKS wraps from the first to the last. */
	public boolean previous() {
		if (items.isEmpty())
			return false;
		// With no current track, previous is -2, so the call fails, or wraps to the last position
		// with ALL_TRACKS.
		int previous = position() - 1;
		if (previous < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			previous = items.size() - 1;
		}
		moveTo(previous);
		return true;
	}

	/** Draws a new play order holding every item once, with the current track first. */
	public void shuffle() {
		// The current track is held out of the draw and put first, so advance then walks the other
		// items in random order. Example: four items with currentIndex 2: [0, 1, 3] may shuffle to
		// [3, 0, 1], giving order [2, 3, 0, 1].
		List<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex)
				indexes.add(i);
		}
		Collections.shuffle(indexes, new Random());
		// With no current track, all items are drawn.
		if (currentIndex != -1)
			indexes.add(0, currentIndex);
		for (int p = 0; p < order.length; p++)
			order[p] = indexes.get(p);
	}

	/** Same tracks in the same play order. */
	public boolean hasSameOrder(Playlist other) {
		// Compares items as they play, position by position in order, through areSame.
		if (other == null || other.size() != size())
			return false;
		for (int p = 0; p < order.length; p++) {
			if (!AudioItem.areSame(items.get(order[p]), other.items.get(other.order[p])))
				return false;
		}
		return true;
	}

	/** The same playlist, by id, whatever its tracks. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && TextUtils.equals(playlistId, other.playlistId);
	}

	/** The same playlist holding the same tracks in the same order. */
	public boolean isEqualTo(Object other) {
		if (other == this)
			return true;
		// Needs the same id and size, then the same items index by index; order and modes are not
		// compared.
		if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other) || ((Playlist) other).size() != size())
			return false;
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.areSame(items.get(i), ((Playlist) other).items.get(i)))
				return false;
		}
		return true;
	}

	/**
	 * Builds a Playlist from track entries. An entry whose type is PLAYLIST is fetched from its web
	 * address (one track per line; "#" lines are comments, "#EXTINF:seconds,title" titles the next
	 * line) and replaced by one REMOTE track per entry. cancel() stops it between entries.
	 */
	public static class PlaylistExpander {
		public String path;
		public String name;
		public String folder;
		public PlaylistSource source;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public String ownerClassName;
		public String description, imageUrl, author, link, category, prefix, suffix, extension;
		public String[] files, titles, descriptions, trackTypes;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		/**
		 * The list fetch in progress, kept so that cancel can disconnect it from another thread.
		 */
		private volatile HttpURLConnection connection;

		public PlaylistExpander(Context context) {
			// The calling screen's class, which AudioService's notification opens.
			ownerClassName = context.getClass().getName();
		}

		public PlaylistExpander(String playlistId, String name) {
			this.path = playlistId;
			this.name = name;
		}

		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			// The arrays are stored on every call, but only the first call, from PENDING, expands.
			// Later calls return without adding items.
			if (state != PlaylistLoader.LoaderState.PENDING)
				return this;
			state = PlaylistLoader.LoaderState.RUNNING;
			try {
				for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++) {
					String title = entry(titles, i);
					String description = entry(descriptions, i);
					AudioItem.TrackType type = AudioItem.TrackType.fromName(entry(trackTypes, i));
					if (type == AudioItem.TrackType.PLAYLIST)
						fetchList(files[i], title, description);
					else
						items.add(new AudioItem(onServer(files[i]), title, description, type));
				}
				// finish only leaves RUNNING, so a cancel during the loop keeps CANCELLED and
				// build() returns null.
				finish(PlaylistLoader.LoaderState.FINISHED);
			} catch (IOException e) {
				// An IOException from a list fetch ends the whole expansion as FAILED. Items
				// already added stay, but build() returns null.
				e.printStackTrace();
				finish(PlaylistLoader.LoaderState.FAILED);
			}
			return this;
		}

		/**
		 * A null array or an index past its end gives an empty text, so titles and descriptions
		 * may be shorter than files.
		 */
		private static String entry(String[] array, int i) {
			return array != null && i < array.length ? array[i] : "";
		}

		/** Remote entries and lists name this machine as http://localhost:8080; the system property a_zaman.server points them at another port of it. */
		static String onServer(String address) {
			String server = System.getProperty("a_zaman.server");
			// Only addresses that begin with that prefix are rewritten: the property's value
			// replaces the prefix and the rest of the address is kept. Without the property, every
			// address comes back unchanged.
			return server != null && address.startsWith("http://localhost:8080") ? server + address.substring("http://localhost:8080".length()) : address;
		}

		private void fetchList(String address, String title, String description) throws IOException {
			address = onServer(address);
			// Stored in the field before reading, so a concurrent cancel can disconnect it.
			connection = (HttpURLConnection) new URL(address).openConnection();
			try (InputStream in = connection.getInputStream()) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				String entryTitle = null;
				for (String line; (line = reader.readLine()) != null && state == PlaylistLoader.LoaderState.RUNNING; ) {
					line = line.trim();
					// An #EXTINF line without a comma is skipped like any comment. With one, the
					// text after the first comma titles only the next track line.
					if (line.startsWith("#EXTINF:") && line.indexOf(',') != -1) {
						entryTitle = line.substring(line.indexOf(',') + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// A relative line is resolved against the list's own address, so a bare
						// file name lands next to the list. A line with no #EXTINF before it takes
						// the entry's title.
						String uri = new URL(new URL(address), line).toString();
						items.add(new AudioItem(uri, entryTitle != null ? entryTitle : title, description, AudioItem.TrackType.REMOTE));
						entryTitle = null;
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/**
		 * Synchronized with cancel, so an ending never overwrites CANCELLED.
		 */
		private synchronized void finish(PlaylistLoader.LoaderState end) {
			if (state == PlaylistLoader.LoaderState.RUNNING)
				state = end;
		}

		/** Stops a pending or running expansion; a fetch in progress is disconnected. */
		public synchronized void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
			HttpURLConnection open = connection;
			if (open != null)
				open.disconnect();
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		/** The playlist of the expanded tracks; null when the expansion failed or was cancelled. */
		public Playlist build() {
			if (state == PlaylistLoader.LoaderState.FAILED || state == PlaylistLoader.LoaderState.CANCELLED)
				return null;
			// An expander that never ran builds an empty playlist; a FINISHED one builds from the
			// items gathered.
			Playlist playlist = new Playlist(path, new ArrayList<>(items));
			playlist.name = name;
			// Asset names are opened relative to folder, which defaults to the path.
			playlist.folder = folder != null ? folder : path;
			playlist.source = source;
			playlist.ownerClassName = ownerClassName;
			if (shuffleMode != null)
				playlist.shuffleMode = shuffleMode;
			if (repeatMode != null)
				playlist.repeatMode = repeatMode;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.author = author;
			playlist.link = link;
			playlist.category = category;
			playlist.prefix = prefix;
			playlist.suffix = suffix;
			playlist.extension = extension;
			playlist.files = files;
			playlist.titles = titles;
			playlist.descriptions = descriptions;
			playlist.trackTypes = trackTypes;
			return playlist;
		}
	}

	/**
	 * Saves a playlist as JSON with a timestamp in the app's files directory, and reads it back:
	 * loadPlaylistFromFile reads the file and its timestamp (lastModified), readPlaylist builds it.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was saved, in milliseconds since the epoch. */
		public long lastModified;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		/**
		 * Only a PENDING loader runs, so each PlaylistLoader loads or saves once; both operations
		 * pass through here.
		 */
		private synchronized boolean begin() {
			if (state != LoaderState.PENDING)
				return false;
			state = LoaderState.RUNNING;
			return true;
		}

		private synchronized void finish(LoaderState end) {
			if (state == LoaderState.RUNNING)
				state = end;
		}

		/** Reads the file; a missing one throws FileNotFoundException. */
		public void loadPlaylistFromFile(Context context, String filename) throws IOException {
			// A loader that already ran returns silently, and json stays as the earlier run left
			// it.
			if (!begin())
				return;
			try (InputStream in = new FileInputStream(new File(context.getFilesDir(), filename))) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				StringBuilder text = new StringBuilder();
				for (String line; (line = reader.readLine()) != null; )
					text.append(line).append('\n');
				json = new JSONObject(text.toString());
				// A file without a timestamp fails as not a playlist file.
				lastModified = json.getLong("timestamp");
				finish(LoaderState.FINISHED);
			} catch (JSONException e) {
				// Both failures mark FAILED before the exception leaves, so isFailed answers
				// callers that catch it.
				finish(LoaderState.FAILED);
				throw new IOException("Not a playlist file: " + filename, e);
			} catch (IOException e) {
				finish(LoaderState.FAILED);
				throw e;
			}
		}

		/** The playlist read by loadPlaylistFromFile. */
		public Playlist readPlaylist(Context context) throws IOException {
			// Needs a successful loadPlaylistFromFile first, which set json. The keys read here
			// are the ones savePlaylistToFile writes.
			try {
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					// An unknown type name throws IllegalArgumentException, which is turned into
					// an IOException below.
					AudioItem item = new AudioItem(o.getString("uri"), o.getString("title"), o.getString("description"),
							AudioItem.TrackType.valueOf(o.getString("type")));
					item.artist = o.getString("artist");
					item.album = o.getString("album");
					item.year = o.getString("year");
					items.add(item);
				}
				// A key missing from the file reads as null through optString's fallback.
				Playlist loaded = new Playlist(json.optString("playlistId", null), items);
				loaded.name = json.optString("name", null);
				loaded.folder = json.optString("folder", null);
				loaded.ownerClassName = json.optString("ownerClassName", null);
				if (json.has("source"))
					loaded.source = PlaylistSource.valueOf(json.getString("source"));
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray order = json.getJSONArray("order");
				// Reads at most as many order entries as there are items. A shorter stored order
				// leaves the identity entries after it.
				for (int p = 0; p < order.length() && p < loaded.order.length; p++)
					loaded.order[p] = order.getInt(p);
				// setCurrentIndex maps an index outside the loaded items to -1.
				loaded.setCurrentIndex(json.getInt("currentIndex"));
				return loaded;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Not a playlist file", e);
			}
		}

		/** Writes the playlist given to the constructor, stamped with the current time. */
		public void savePlaylistToFile(Context context, String filename) throws IOException {
			// Saving needs a loader created with a playlist and not yet used; a used loader throws
			// instead of skipping.
			if (!begin())
				throw new IOException("Saving was cancelled: " + filename);
			try {
				JSONObject o = new JSONObject();
				lastModified = System.currentTimeMillis();
				// The timestamp is also kept in lastModified, so the caller can compare it with a
				// later load without reading the file.
				o.put("timestamp", lastModified);
				o.put("playlistId", playlist.playlistId);
				o.put("name", playlist.name);
				o.put("folder", playlist.folder);
				// On Android, JSONObject.put with a null value removes the key, so null fields are
				// left out and read back as null.
				o.put("ownerClassName", playlist.ownerClassName);
				if (playlist.source != null)
					o.put("source", playlist.source.name());
				o.put("shuffleMode", playlist.shuffleMode.name());
				o.put("repeatMode", playlist.repeatMode.name());
				// The raw index is saved, -1 included; readPlaylist validates it on the way back.
				o.put("currentIndex", playlist.currentIndex);
				JSONArray order = new JSONArray();
				for (int index : playlist.order)
					order.put(index);
				o.put("order", order);
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("artist", item.artist)
							.put("album", item.album).put("year", item.year).put("type", item.trackType.name()));
				}
				o.put("items", items);
				// The whole document is written at once, overwriting any earlier file of that
				// name.
				try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
					out.write(o.toString().getBytes(StandardCharsets.UTF_8));
				}
				finish(LoaderState.FINISHED);
			} catch (JSONException e) {
				finish(LoaderState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				finish(LoaderState.FAILED);
				throw e;
			}
		}
	}
}
