/*
 * Keeps per-URL cache records in insertion order, saves them in a fixed binary layout and removes
 * downloaded files under the cache directory when a record's file name changes. The setters create
 * a record on first use and notify statusListener only when a value really changes. read and write
 * must keep the same field order: a count, then for each record its URL, state name, file name,
 * completion flag and progress.
 */
package com.prideno.a_zaman;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's records, one CacheItem per track URL. Every change is told to statusListener. The
 * map is read and written whole by AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater on
 * their worker threads, so each member holds the map's lock.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String url, String path, boolean ok);
    }

    /**
     * Shared by every holder, so anything written through EMPTY is seen by all its users.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Called while the map's lock is held, on the thread that made the change.
     */
    public StatusListener statusListener;
    public FileDeleteListener deleteListener;

    /**
     * A LinkedHashMap keeps insertion order, so write emits records in the order URLs were first
     * added, and putAll in merge keeps the positions of existing keys.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The downloaded tracks live in the app's files directory, under audio_cache.
     */
    public static String getDirectory() {
        return new File(AndromoApplication.getAppContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    public synchronized boolean isTracked(String url) {
        return items.containsKey(url);
    }

    /**
     * Never returns null: an untracked URL gets CacheItem.empty() and, unlike the setters, is not
     * added.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String url) {
        return getItem(url).state;
    }

    public synchronized boolean isDownloaded(String url) {
        return getItem(url).complete;
    }

    /**
     * Setting an untracked URL creates its record; if the new value equals the record's default,
     * no notice is sent.
     */
    public synchronized void setStatus(String url, CacheItem.CacheState state) {
        CacheItem item = itemFor(url);
        if (item.state != state) {
            item.state = state;
            changed(url, item);
        }
    }

    public synchronized void setComplete(String url, boolean complete) {
        CacheItem item = itemFor(url);
        if (item.complete != complete) {
            item.complete = complete;
            changed(url, item);
        }
    }

    /**
     * Progress changes also notify, but the listener receives only the item's state, which may be
     * unchanged.
     */
    public synchronized void setProgress(String url, int progress) {
        CacheItem item = itemFor(url);
        if (item.progress != progress) {
            item.progress = progress;
            changed(url, item);
        }
    }

    /**
     * A name unused so far for the URL's next download: a partial file left by an earlier attempt
     * is never taken for a finished one.
     */
    public String generateFilename(String url) {
        // Example: for a URL ending in /song.mp3 at time T ms, the name is the URL's hash in hex,
        // then -T-song.mp3; no map state is read.
        return Integer.toHexString(url.hashCode()) + "-" + System.currentTimeMillis() + "-"
                + URLUtil.guessFileName(url, null, null);
    }

    /**
     * The file the item named before is deleted, and deleteListener told, when the name changes.
     */
    public synchronized void setFilename(String url, String filename) {
        CacheItem item = itemFor(url);
        String old = item.fileName;
        item.fileName = filename;
        // An empty old name means there is no file yet, and an unchanged name keeps its file. The
        // new name is stored even if the delete fails.
        if (old.length() > 0 && !old.equals(filename)) {
            File file = new File(getDirectory(), old);
            if (file.exists()) {
                boolean ok = file.delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(url, file.getAbsolutePath(), ok);
                }
            }
        }
    }

    /**
     * The full path of a tracked URL's file. Anything else is taken as a file name in the cache
     * directory, so a caller holding an item's fileName gets its path too.
     */
    public synchronized String getFilePath(String url) {
        CacheItem item = items.get(url);
        String name = item != null ? item.fileName : url;
        // Example: a record with fileName a.mp3 gives <files dir>/audio_cache/a.mp3, while an
        // empty name gives an empty string, not the directory.
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Takes in the other map's items; they replace this map's items for the same URLs.
     */
    public synchronized void merge(AudioCacheMap other) {
        // Both locks are held so the other map cannot change while it is copied. Its CacheItem
        // objects are shared, not copied, and no listener is told.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    public static AudioCacheMap read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        AudioCacheMap map = new AudioCacheMap(null);
        // A zero or negative count yields an empty map; a stream that ends early throws
        // EOFException, which is an IOException.
        for (int count = data.readInt(); count > 0; count--) {
            String url = data.readUTF();
            CacheItem item = new CacheItem();
            // valueOf throws IllegalArgumentException for a name the enum lacks, which is why
            // callers catch it along with IOException.
            item.state = CacheItem.CacheState.valueOf(data.readUTF());
            item.fileName = data.readUTF();
            item.complete = data.readBoolean();
            item.progress = data.readInt();
            map.items.put(url, item);
        }
        return map;
    }

    public synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.state.name());
            data.writeUTF(item.fileName);
            data.writeBoolean(item.complete);
            data.writeInt(item.progress);
        }
        data.flush();
    }

    private CacheItem itemFor(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    private void changed(String url, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(url, item.state);
        }
    }
}
