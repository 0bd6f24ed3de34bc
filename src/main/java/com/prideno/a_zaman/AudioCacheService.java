/*
 * Keeps the app's audio download cache for one current cache file in a bound Android service. It
 * starts downloads and deletions, and the loader, saver and updater services, by intent. It then
 * hears their answers on local broadcasts, updates the in-memory map and rebroadcasts each outcome
 * to the screens. Maps are kept by file name in a static registry, so a map can be published
 * before a save starts and picked up after a load answers. Loads and saves are tracked one file at
 * a time. Each started download raises a counter and holds a foreground notification, and the
 * answer that takes the counter to zero drops the notification and saves the map if it changed.
 */
package com.prideno.a_zaman;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheContract by forwarding item queries and status updates to cacheMap, which
 * is null after onDestroy, so each forwarding method checks it first.
 */
public class AudioCacheService extends Service implements AudioCacheContract {
    /**
     * Registry of maps by cache file name, shared by every instance in the process; registerCache
     * creates it as a ConcurrentHashMap on first use, and it is null until then.
     */
    private static Map<String, AudioCacheMap> caches = null;

    /**
     * Name of the cache file whose map is cacheMap; openCache sets it at its end, and downloader
     * answers compare their AUDIO_CACHE_FILENAME extra with it to tell this file's downloads from
     * others.
     */
    private String currentFilename = "";
    /**
     * When nonempty, this file is loaded as soon as the save in flight answers; loadFile and a
     * LOADED answer for the same name clear it.
     */
    private String queuedFilename = "";
    /**
     * File of the load in flight, or empty when none; null until onCreate sets it. Loader cancel,
     * not-found and error answers count only when they name it, and whenLoaded defers screen syncs
     * while it is nonempty.
     */
    private String loadingFilename;
    /**
     * File of the save in flight, or empty when none; saver answers for any other name are
     * ignored, and startSaving refuses a second save of the same name.
     */
    private String savingFilename;

    /**
     * URLs of downloads started, or reported as downloading, while this service runs. The set is
     * null rather than empty: each removal sets it back to null when the last entry goes.
     * isPending reads it, and download() returns early for a URL already in it.
     */
    private Set<String> pendingDownloads;

    /** The screens' cache syncs waiting for the load in flight to answer. */
    private final ArrayList<Runnable> loadWaiters = new ArrayList<>();

    /**
     * The four receivers are registered on the local broadcast manager in onCreate and
     * unregistered in onDestroy; the null checks keep each one registered at most once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Attached to every map this service adopts; turns the map's delete results into a DELETED
     * broadcast, or into an ERROR broadcast carrying the localized message with the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String url, String path, boolean ok) {
            if (ok) {
                AudioCacheService.this.broadcastDeleted(url, path);
            } else {
                AudioCacheService.this.broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Set in onCreate; every broadcast into and out of this service goes through it, so none of
     * them leaves the app process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Built once by getNotificationBuilder and reused for every download notification; progress
     * updates change its text and bar in place.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Number of started downloads not yet answered. Each decrement is clamped at zero, and
     * reaching zero saves a changed map and leaves the foreground state.
     */
    private int activeDownloads;
    /**
     * Stamped on every status change, load and merge, while lastSavedTime is stamped only on a
     * successful save; hasChangedSinceSave compares the two.
     */
    private long lastChangeTime;
    private long lastSavedTime;

    /**
     * Optional extra listener; the status listener forwards each change to it after broadcasting.
     */
    private StatusListener listener;

    /**
     * Replaced whenever openCache or a merge-and-delete load adopts a registered map, and set to
     * null in onDestroy.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Attached to every adopted map. Each change marks the cache as changed since the last save
     * and is broadcast as STATUS_CHANGE with the state's enum name and the URL.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            Intent broadcast = new Intent();
            broadcast.setAction("com.prideno.a_zaman.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.prideno.a_zaman.extra.STATUS", state.name());
            broadcast.putExtra("com.prideno.a_zaman.extra.FILE", url);
            broadcastManager.sendBroadcast(broadcast);

            if (listener != null) {
                listener.onStatusChanged(url, state);
            }
        }
    };

    /**
     * Publishes a map under a cache file name, or removes the entry when the map is null; an empty
     * or null name is ignored, and the registry is created on first use.
     */
    public static void registerCache(String name, AudioCacheMap cacheMap) {
        if (name == null || name.length() <= 0)
            return;

        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }

        if (caches == null)
            return;

        // A later call with the same name replaces the earlier map.
        if (cacheMap != null) {
            caches.put(name, cacheMap);
        } else {
            caches.remove(name);
        }
    }

    /**
     * Looks up a map by cache file name; gives null for an empty name, before any registration, or
     * for an unknown name.
     */
    public static AudioCacheMap getCache(String name) {
        if (name == null || name.length() <= 0)
            return null;

        if (caches != null)
            return caches.get(name);
        return null;
    }

    /**
     * Starts a save of the current map under currentFilename only when something changed after the
     * last successful save; startSaving itself skips an empty name or a save already in flight for
     * it.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Hands bound clients a binder wrapping this service, so they call the contract methods
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Sets up the notification channel, the map and the receivers that pick up the answers of the
     * downloader, loader, saver and updater services this one starts.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; the id audio_cache must match the
        // one given to the builder in getNotificationBuilder. Low importance, with no lights,
        // vibration or badge, keeps download progress quiet and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the field's initial map only when it is null or the shared EMPTY instance, so
        // the map used from here on belongs to this service and gets the status listener attached
        // below.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }

        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // Downloader answers: started, progress, finished, cancelled and failed.
            IntentFilter intentFilter = new IntentFilter("com.prideno.a_zaman.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.prideno.a_zaman.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.prideno.a_zaman.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.prideno.a_zaman.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.prideno.a_zaman.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            // Saver answers; savingFilename starts empty, so no save counts as in flight.
            IntentFilter intentFilter = new IntentFilter("com.prideno.a_zaman.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.prideno.a_zaman.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.prideno.a_zaman.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            // Loader answers; loadingFilename starts empty, which also lets whenLoaded run syncs
            // at once until the first load starts.
            IntentFilter intentFilter = new IntentFilter("com.prideno.a_zaman.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.prideno.a_zaman.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.prideno.a_zaman.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.prideno.a_zaman.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            // Updater answers, for finished downloads that belong to a cache file other than the
            // current one.
            IntentFilter intentFilter = new IntentFilter("com.prideno.a_zaman.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.prideno.a_zaman.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.prideno.a_zaman.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Handles answers from AudioCacheUpdater, which FileDownloaderReceiver starts when a finished
     * download belongs to another cache file. A download counted here is released only if its URL
     * is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prideno.a_zaman.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.prideno.a_zaman.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.prideno.a_zaman.extra.PATH");
                    // Playback is requested only when the answer carries the autoplay flag and a
                    // pending intent; a pending intent that was cancelled is ignored.
                    if (intent.getBooleanExtra("com.prideno.a_zaman.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.prideno.a_zaman.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches; only a pending URL also gives back
                    // its share of activeDownloads.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        // Clamped at zero so an extra answer cannot push the count below zero;
                        // reaching zero saves a changed map and removes the foreground
                        // notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.prideno.a_zaman.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.prideno.a_zaman.extra.KEY");
                // A cancelled update sends no broadcast of its own; it only releases a pending
                // URL.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.prideno.a_zaman.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.prideno.a_zaman.extra.KEY");
                // Same release as for CANCELLED: nothing is broadcast, and only a pending URL
                // lowers the count.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader answers. An answer is applied to the current map only for a URL
     * tracked there, or for a download started for the file that is current now. A finished
     * download for another cache file is also handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFn = intent.getStringExtra("com.prideno.a_zaman.extra.AUDIO_CACHE_FILENAME");
            // True only when the answer names the file that is current now; a missing name counts
            // as another file.
            boolean isCurrentFile = cacheFn != null && cacheFn.equals(currentFilename);
            if ("com.prideno.a_zaman.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.prideno.a_zaman.extra.FROM_URI");
                // Marking the URL pending here means its finish, cancel or error answer will lower
                // activeDownloads even if isCurrentFile no longer holds by then.
                if (url != null && url.length() > 0 && (isCurrentFile || cacheMap.isTracked(url))) {
                    String toPath = intent.getStringExtra("com.prideno.a_zaman.extra.TO_PATH");
                    cacheMap.setStatus(url, CacheItem.CacheState.DOWNLOADING);

                    addPendingDownload(url);

                    // Rebroadcast under the cache's own action for the screens.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.prideno.a_zaman.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.prideno.a_zaman.extra.FROM_URI", url);
                    broadcast.putExtra("com.prideno.a_zaman.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            if ("com.prideno.a_zaman.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.prideno.a_zaman.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        (isCurrentFile || cacheMap.isTracked(url))) {
                    String toPath = intent.getStringExtra("com.prideno.a_zaman.extra.TO_PATH");
                    // Marked complete before the status change, so a listener reacting to the
                    // DOWNLOADED status already finds the item complete.
                    cacheMap.setComplete(url, true);
                    cacheMap.setStatus(url, CacheItem.CacheState.DOWNLOADED);

                    if (intent.getBooleanExtra("com.prideno.a_zaman.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.prideno.a_zaman.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Read before the URL is removed from pendingDownloads below. Checked
                    // afterwards, it would be false for each download not started for the current
                    // file, and the count would not drop.
                    boolean isCounted = isCurrentFile || isPending(url);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(url, toPath);

                    // With two downloads running, the first answer takes activeDownloads from 2 to
                    // 1 and nothing else happens; the second takes it to 0, saves the map if it
                    // changed and drops the notification.
                    if (isCounted) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // Runs whether or not the URL matched above: any finished download started for
                // another cache file goes to AudioCacheUpdater with action SET_DOWNLOADED.
                if (!isCurrentFile) {
                    String toPath = intent.getStringExtra("com.prideno.a_zaman.extra.TO_PATH");

                    // The cache file name, URL and path are all required; without one of them
                    // nothing is forwarded.
                    if (cacheFn != null && cacheFn.length() > 0 &&
                            url != null && url.length() > 0 &&
                            toPath != null && toPath.length() > 0) {

                        Intent updaterIntent = new Intent("com.prideno.a_zaman.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);

                        if (intent != null) {
                            // Copies every extra of the downloader's answer, including any
                            // autoplay extras, before the three explicit values below override the
                            // keys they share.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.prideno.a_zaman.extra.AUDIO_CACHE_FILENAME", cacheFn);
                        updaterIntent.putExtra("com.prideno.a_zaman.extra.KEY", url);
                        updaterIntent.putExtra("com.prideno.a_zaman.extra.PATH", toPath);
                        // Started as a foreground service, which on Android O and later obliges
                        // the updater to call startForeground soon after it starts.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.prideno.a_zaman.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.prideno.a_zaman.extra.FROM_URI");
                // Progress only refreshes the shared notification; the cache map and item status
                // are not touched.
                if (url != null && url.length() > 0 &&
                        (isCurrentFile || cacheMap.isTracked(url))) {
                    long bytesRead = intent.getLongExtra("com.prideno.a_zaman.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.prideno.a_zaman.extra.TOTAL_BYTES", 0);
                    String fn = intent.getStringExtra("com.prideno.a_zaman.extra.TO_PATH");
                    if (fn != null) {
                        // Shows only the file name: a TO_PATH of /files/audio/a.mp3 gives the text
                        // a.mp3. A path is split on its last backslash only when it has no forward
                        // slash, and a missing path gives an empty text.
                        int sep = fn.lastIndexOf('/');
                        if (sep < 0) {
                            sep = fn.lastIndexOf('\\');
                        }
                        if (sep >= 0) {
                            fn = fn.substring(sep + 1);
                        }
                    } else {
                        fn = "";
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(fn)
                            .setProgress((int) bytesTotal, (int) bytesRead, false)
                            .build();

                    // Posted under the same id as the foreground notification from download(), so
                    // it updates that notification instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.prideno.a_zaman.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.prideno.a_zaman.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        (isCurrentFile || cacheMap.isTracked(url))) {
                    // A cancelled download keeps its item but records CANCELLED; only a counted
                    // download lowers activeDownloads.
                    cacheMap.setStatus(url, CacheItem.CacheState.CANCELLED);
                    boolean isCounted = isCurrentFile || isPending(url);
                    if (isCounted) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.prideno.a_zaman.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.prideno.a_zaman.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        (isCurrentFile || cacheMap.isTracked(url))) {
                    cacheMap.setStatus(url, CacheItem.CacheState.ERROR);

                    // A nonempty message goes out with the URL; otherwise the generic error
                    // broadcast carries an empty FILE extra.
                    String msg = intent.getStringExtra("com.prideno.a_zaman.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.prideno.a_zaman.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.prideno.a_zaman.extra.ERROR_MESSAGE", msg);
                        broadcast.putExtra("com.prideno.a_zaman.extra.FILE", url);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }

                    boolean isCounted = isCurrentFile || isPending(url);
                    if (isCounted) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Records in the private AudioCacheService preferences that a cache file was merged away or
     * was missing, so mergeAndDelete skips that name from then on; apply writes in the background,
     * and an empty or null name records nothing.
     */
    private static void markNotFound(Context context, String cacheFn) {
        if (cacheFn != null && cacheFn.length() > 0) {   // Not Found
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheFn, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader answers. An ordinary load of the current file adopts the loaded
     * map, and a merge-and-delete load folds another file's map into the current one and removes
     * that file. After every answer, waiting screen syncs run if no load is left in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prideno.a_zaman.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.prideno.a_zaman.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge loads are started by mergeAndDelete without setting loadingFilename,
                    // so this branch leaves loadingFilename unchanged.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.prideno.a_zaman.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The map published in the registry under the loaded file's name; with
                            // none there, nothing is merged and no LOADED broadcast is sent.
                            AudioCacheMap map = getCache(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = deleteListener;
                                    map.statusListener = statusListener;
                                    // map.merge is called with the map in use, then the registered
                                    // map becomes the current one and is registered under the
                                    // current file name too, so the next save writes the combined
                                    // map.
                                    if (map != cacheMap && cacheMap != null) {
                                        map.merge(cacheMap);
                                    }
                                    cacheMap = map;
                                    registerCache(currentFilename, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete runs in the background and its
                                // result is not reported.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                        @Override
                                        public final void onDeleted(boolean ok) { }
                                    });
                                    task.execute(path);
                                }
                                // Flagged and unregistered even when the file was already gone, so
                                // mergeAndDelete does not load it again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                                merged = true;
                            }
                        }

                        if (merged) {
                            // Counts as a change, so the next saveIfChanged writes the combined
                            // map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Adopts the map registered under this name, merging the map in use into
                        // it. If none is registered, openCache creates one and calls loadFile,
                        // which returns at once because loadingFilename still equals this name; it
                        // is cleared only below.
                        openCache(filename, true);

                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        // A fresh load counts as a change, so the next saveIfChanged writes this
                        // map even if no item status changes.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.prideno.a_zaman.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.prideno.a_zaman.extra.FILENAME");
                // Only the load in flight is reported; an answer for an earlier file is dropped.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.prideno.a_zaman.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.prideno.a_zaman.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.prideno.a_zaman.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is flagged so it is not asked for again, and
                // no error is shown for it.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.prideno.a_zaman.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.prideno.a_zaman.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.prideno.a_zaman.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped without a broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            // Once no load is in flight, the screens' waiting cache syncs run.
            if (loadingFilename.length() == 0) {
                // Example: with one sync queued while foo loads, a LOADED answer for foo clears
                // loadingFilename and runs the sync on the newly adopted map, while an answer for
                // another file leaves the sync queued.
                for (Runnable sync : loadWaiters)
                    sync.run();
                // Cleared after the loop, so each queued sync runs once.
                loadWaiters.clear();
            }
        }
    }

    /**
     * Handles AudioCacheSaver answers for the save in flight only. Success, cancellation and error
     * each clear savingFilename and then start any load queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prideno.a_zaman.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.prideno.a_zaman.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSavedTime; after a cancelled or failed save
                    // hasChangedSinceSave stays true, so the next saveIfChanged tries again.
                    lastSavedTime = System.currentTimeMillis();

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.prideno.a_zaman.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.prideno.a_zaman.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename); // when done saving, load any waiting file
                        queuedFilename = "";
                    }
                }
            } else if ("com.prideno.a_zaman.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.prideno.a_zaman.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename); // when done saving, load any waiting file
                        queuedFilename = "";
                    }
                }
            } else if ("com.prideno.a_zaman.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.prideno.a_zaman.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename); // when done saving, load any waiting file
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while cacheMap is still set; startSaving registers the map by name, so it stays
        // reachable through getCache after this field is cleared.
        saveIfChanged();

        // Detaches this service from the map, which can stay in the registry, so later changes no
        // longer call into the destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Saves the map in use under the given name, which may differ from currentFilename.
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Publishes the map in the registry, marks the name as the save in flight and starts
     * AudioCacheSaver as a foreground service with only the name. Starting a save under another
     * name while one is in flight replaces savingFilename, so answers for the earlier save are
     * then ignored.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null)
            return;

        if (filename.equals(savingFilename))
            return;

        Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        registerCache(filename, cacheMap);
        saverIntent.putExtra("com.prideno.a_zaman.extra.FILENAME", filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
    }

    /**
     * Generic failure with an empty FILE extra and no message, for errors not tied to one URL.
     */
    void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.prideno.a_zaman.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.prideno.a_zaman.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    void broadcastErrorFor(String url, String msg) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.prideno.a_zaman.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.prideno.a_zaman.extra.ERROR_MESSAGE", msg);
        broadcast.putExtra("com.prideno.a_zaman.extra.FILE", url);
        broadcastManager.sendBroadcast(broadcast);
    }

    void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.prideno.a_zaman.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.prideno.a_zaman.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    void broadcastDeleted(String url, String localPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.prideno.a_zaman.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.prideno.a_zaman.extra.FROM_URI", url);
        broadcast.putExtra("com.prideno.a_zaman.extra.TO_PATH", localPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    void broadcastDownloaded(String url, String localPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.prideno.a_zaman.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.prideno.a_zaman.extra.FROM_URI", url);
        broadcast.putExtra("com.prideno.a_zaman.extra.TO_PATH", localPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Creates the set on first use; adding a URL twice keeps one entry.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Created once with channel audio_cache, ongoing and alerting only the first time; callers set
     * its content text and progress before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * True when a change came after the last successful save: a change at 5000 ms and a save at
     * 4000 ms give true. Before either happens both are 0, and it is false.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Makes filename the current file. A registered map is adopted with this service's listeners,
     * and when merge is set, map.merge is called with the map in use first. Without a registered
     * map, an empty one is registered and a load starts; its answer is matched against
     * currentFilename, which is set at the end in both cases.
     */
    private void openCache(String filename, boolean merge) {
        AudioCacheMap map = getCache(filename);
        if (map != null) {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (merge && cacheMap != null && map != cacheMap)
                map.merge(cacheMap);
            cacheMap = map;
        } else {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            registerCache(filename, cacheMap);
            loadFile(filename);
        }
        currentFilename = filename;
    }

    /**
     * Starts AudioCacheLoader for the file and records it as the load in flight; an empty name, or
     * the file already loading, starts nothing. Loading another name replaces loadingFilename, so
     * cancel and error answers for the earlier file are then ignored.
     */
    void loadFile(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename))
            return;

        Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.prideno.a_zaman.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(loaderIntent);

        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.prideno.a_zaman.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.prideno.a_zaman.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.prideno.a_zaman.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED the save is skipped unless a change came after the last
            // successful save; without it the save goes ahead, subject to startSaving's own
            // checks.
            boolean onlyIfChanged = intent.getBooleanExtra("com.prideno.a_zaman.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.prideno.a_zaman.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.prideno.a_zaman.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("com.prideno.a_zaman.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.prideno.a_zaman.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.prideno.a_zaman.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.prideno.a_zaman.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.prideno.a_zaman.extra.AUTOPLAY", false);
            PendingIntent intentAutoplay = intent.getParcelableExtra("com.prideno.a_zaman.extra.AUTOPLAY_INTENT");

            download(url, overwrite, autoplay, intentAutoplay);
        } else if (action.equals("com.prideno.a_zaman.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.prideno.a_zaman.extra.FROM_URI");
            deleteCache(url);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void setStatus(String url, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setStatus(url, status);
    }

    @Override
    public void setDownloadProgress(String url, int percent) {
        if (cacheMap != null)
            cacheMap.setProgress(url, percent);
    }

    @Override
    public void setComplete(String url, boolean complete) {
        if (cacheMap != null)
            cacheMap.setComplete(url, complete);
    }

    @Override
    public void switchFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }

        // With cacheMap null, no save is made and the new file is opened directly.
        if (cacheMap != null) {
            if (filename.equals(currentFilename))
                return;

            if (currentFilename == null || currentFilename.length() <= 0) {
                openCache(filename, true);
                return;
            }

            registerCache(currentFilename, cacheMap);
            saveCache(currentFilename); // background save
        }

        openCache(filename, false);
    }

    /**
     * A screen's cache sync runs on the current file's map once it is loaded: now when no load is
     * in flight, else when the loader answers.
     */
    public void whenLoaded(Runnable sync) {
        // Syncs queued here run in the loader receiver, after the answer that clears
        // loadingFilename.
        if (loadingFilename.length() > 0) {
            loadWaiters.add(sync);
        } else {
            sync.run();
        }
    }

    /**
     * Handles a null URL and a null set; false when nothing is pending.
     */
    boolean isPending(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    @Override
    public boolean download(String fromUrl, boolean overwrite, boolean play, PendingIntent intentPlay) {
        if (isPending(fromUrl)) {
            return true;
        }

        if (cacheMap != null && fromUrl != null && fromUrl.length() > 0) {
            if (!overwrite && cacheMap.isDownloaded(fromUrl)) {
                String path = cacheMap.getFilePath(fromUrl);
                if ((new File(path)).exists()) {
                    // Reported as READY, with an ALREADY_IN_CACHE broadcast and playback when
                    // asked; no count or notification is taken.
                    cacheMap.setStatus(fromUrl, CacheItem.CacheState.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.prideno.a_zaman.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.prideno.a_zaman.extra.FROM_URI", fromUrl);
                    intent.putExtra("com.prideno.a_zaman.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    if (play && intentPlay != null) {
                        try {
                            intentPlay.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }

                    return true;
                }
            }

            if (NetworkState.isAvailable()) {
                // QUEUED is set before the request is sent, so cancelDownload can cancel it from
                // this point.
                cacheMap.setStatus(fromUrl, CacheItem.CacheState.QUEUED);

                String filename;
                // Creates the cache directory if needed; the result is not checked.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();

                // A new file name is generated and stored first, so getFilePath below gives the
                // path for this download.
                filename = cacheMap.generateFilename(fromUrl);
                cacheMap.setFilename(fromUrl, filename);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.prideno.a_zaman.extra.FROM_URI", fromUrl);
                intent.putExtra("com.prideno.a_zaman.extra.TO_PATH", cacheMap.getFilePath(fromUrl));
                intent.putExtra("com.prideno.a_zaman.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.prideno.a_zaman.extra.AUTOPLAY", play);

                // Names the cache file that is current now; FileDownloaderReceiver compares it
                // with currentFilename to route the answer.
                intent.putExtra("com.prideno.a_zaman.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.prideno.a_zaman.extra.TIMESTAMP", System.currentTimeMillis());
                if (intentPlay != null) {
                    intent.putExtra("com.prideno.a_zaman.extra.AUTOPLAY_INTENT", intentPlay);
                }
                intent.putExtra("com.prideno.a_zaman.extra.OVERWRITE", false);

                // HTML responses are refused, on top of the accept header asking for audio.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.prideno.a_zaman.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The count and the foreground notification are taken only for a download that is
                // started, and they are released through the downloader broadcasts handled in
                // FileDownloaderReceiver.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);

                // Marked pending once the download is started, so a repeated download() call for
                // this URL returns early instead of starting a second one.
                addPendingDownload(fromUrl);

                return true;
            }
        }

        return false;
    }

    @Override
    public boolean enqueueDownload(String url) {
        return download(url, false, false, null);
    }

    @Override
    public void cancelDownload(String url) {
        if (cacheMap != null && url != null && url.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(url);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.prideno.a_zaman.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.prideno.a_zaman.extra.FROM_URI", url);
                intent.putExtra("com.prideno.a_zaman.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.prideno.a_zaman.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    @Override
    public boolean deleteCache(String url) {
        if (cacheMap != null && url != null && url.length() > 0 && NetworkState.isAvailable()) {
            if (cacheMap.isDownloaded(url)) {
                String path = cacheMap.getFilePath(url);
                if (path != null && path.length() > 0) {
                    if ((new File(path)).exists()) {
                        // The answer may come after onDestroy has cleared cacheMap.
                        AudioCacheMap map = cacheMap;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                            @Override
                            public final void onDeleted(boolean result) {
                                if (result) {
                                    map.setComplete(url, false);
                                    map.setStatus(url, CacheItem.CacheState.READY);
                                    broadcastDeleted(url, path);
                                }
                                else {
                                    broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                        return true;
                    } else {
                        cacheMap.setComplete(url, false);
                        cacheMap.setStatus(url, CacheItem.CacheState.READY);
                    }
                }
                // Also reached when the stored path is empty, in which case nothing changes.
                return true;
            }
        }
        return false;
    }

    @Override
    public CacheItem getItem(String url) {
        if (cacheMap != null) {
            return cacheMap.getItem(url);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean isTracked(String url) {
        if (cacheMap != null) {
            return cacheMap.isTracked(url);
        }
        return false;
    }

    @Override
    public boolean isDownloaded(String url) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(url);
        }
        return false;
    }

    @Override
    public String getFilePath(String url) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(url);
        }
        return "";
    }

    /**
     * Tells the screens that a file's map is in place, after both normal and merge loads.
     */
    void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.prideno.a_zaman.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.prideno.a_zaman.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void mergeAndDelete(String filename) {
        if (filename.length() <= 0)
            return;

        boolean notFound = false;
        if (filename.length() > 0) {   // Not Found
            SharedPreferences settings = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null)
                notFound = settings.getBoolean("notfound_" + filename, false);
        }
        if (notFound)
            return;

        if (filename.equals(currentFilename))
            return;

        Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.prideno.a_zaman.extra.FILENAME", filename);
        loaderIntent.putExtra("com.prideno.a_zaman.extra.MERGE_AND_DELETE", true);
        startService(loaderIntent);
    }
}
