/*
 * Downloads one URI to a file path for each queued intent on the IntentService worker thread, and
 * reports each stage by local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR).
 * Each broadcast carries the request intent's extras plus FROM_URI. onHandleIntent reads the
 * extras and calls downloadFile, which resolves the target file, holds a Wi-Fi lock, and hands a
 * ProgressListener to DownloadUtils.downloadFile. Cancellation crosses threads: onStartCommand
 * runs on the main thread and sets the volatile cancelled flags on the service and on the current
 * ProgressListener. fromUri and timestamp are the shared state that lets a CANCEL intent be
 * matched against the running download.
 */
package com.prideno.a_zaman;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the latest download, which onStartCommand and onDestroy use to pass on
     * cancellation; it is not cleared when that download ends.
     */
    ProgressListener progressListener;
    /**
     * These three are written on the worker thread and read on the main thread in onStartCommand,
     * hence volatile.
     */
    private volatile boolean cancelled;
    private volatile long timestamp;
    private volatile String fromUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written file, or the existing one when overwrite is false; returns null on null
     * input or after an IOException, which is broadcast as ERROR. An unguessable file name throws
     * instead.
     */
    private File downloadFile(String from, String to, String accept, Collection<String> acceptNot,
                              boolean overwrite, Intent requestIntent) {
        File toFile;
        if (from == null || to == null) {
            return null;
        }
        toFile = new File(to);
        if (toFile.isDirectory()) {
            String name = URLUtil.guessFileName(from, null, null);
            if (name == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, name);
        }
        // No DOWNLOADING broadcast in this case, but onHandleIntent still reports the existing
        // file as DOWNLOADED.
        if (!overwrite && toFile.exists())
            return toFile;
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally undoes the acquire; a
                // failed acquire is only logged and the download runs without the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String toPath = toFile.getAbsolutePath();
            broadcastDownloading(from, toPath, requestIntent);
            ProgressListener listener = new ProgressListener(from, new Intent(requestIntent));
            // Stored before the transfer starts so a CANCEL arriving mid-download reaches this
            // listener.
            progressListener = listener;
            DownloadUtils.downloadFile(from, toFile, accept, acceptNot, listener);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(from, e.getMessage(), requestIntent);
        } finally {
            // Runs on every path out of the try, including runtime exceptions from DownloadUtils.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so a download still in progress is told to stop as the service goes
        // away.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; each download starts uncancelled.
        if ("com.prideno.a_zaman.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        cancelled = false;
        fromUri = intent.getStringExtra("com.prideno.a_zaman.extra.FROM_URI");
        // A missing timestamp reads as 0, which onStartCommand treats as matching any cancel.
        timestamp = intent.getLongExtra("com.prideno.a_zaman.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.prideno.a_zaman.extra.TO_PATH");
        String accept = intent.getStringExtra("com.prideno.a_zaman.extra.ACCEPT_HEADER");
        ArrayList<String> acceptNot = intent.getStringArrayListExtra(
                "com.prideno.a_zaman.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.prideno.a_zaman.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(fromUri, toPath, accept, acceptNot, overwrite, intent);

        // Checked before success, so a cancelled download reports CANCELLED even if a file came
        // back; after an IOException both ERROR and CANCELLED are sent.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // Null here means the IOException path, which has already broadcast ERROR.
        if (file != null)
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.prideno.a_zaman.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.prideno.a_zaman.extra.FROM_URI");
                long ts = intent.getLongExtra("com.prideno.a_zaman.extra.TIMESTAMP", 0L);
                // A cancel request older than the current download does not apply to it
                boolean notStale = ts == 0 || timestamp == 0 || ts >= timestamp;
                // A null URI cancels whatever is running; an empty one cancels nothing. Otherwise
                // the URI must match and the request must not be stale: with the current timestamp
                // at 2000, ts 1500 is ignored, while ts 2500 or 0 cancels.
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && notStale)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                }
            }
        }
        // CANCEL intents are also passed on to the superclass, like any other intent, so the
        // service still stops after its last intent. The running download reports CANCELLED once
        // it stops, and the downloads queued behind it go on.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Request extras are copied first so the FROM_URI put after them overrides any copied value;
     * the other broadcast methods follow the same order.
     */
    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.prideno.a_zaman.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent);
        intent.putExtra("com.prideno.a_zaman.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * TO_PATH is the resolved absolute path, which differs from the requested one when that named
     * a directory.
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.prideno.a_zaman.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra("com.prideno.a_zaman.extra.FROM_URI", fromUri);
        intent.putExtra("com.prideno.a_zaman.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent just before the transfer starts, after the target has been resolved.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.prideno.a_zaman.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra("com.prideno.a_zaman.extra.FROM_URI", fromUri);
        intent.putExtra("com.prideno.a_zaman.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The message comes from the exception and may be null.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.prideno.a_zaman.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent);
        intent.putExtra("com.prideno.a_zaman.extra.FROM_URI", fromUri);
        intent.putExtra("com.prideno.a_zaman.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * One instance per download, called back by DownloadUtils on the worker thread while its
     * cancelled flag is set from the main thread.
     */
    private final class ProgressListener implements DownloadUtils.Callback {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final boolean onProgress(long bytesRead) {
            if (!cancelled)
                broadcastProgress(fromUri, bytesRead, totalBytes, requestIntent);
            // The flag is handed back to DownloadUtils, and no PROGRESS is sent once it is set.
            return cancelled;
        }

        // Bytes between progress reports: 5% of the total, but at least 2 MiB
        @Override
        public final int getProgressInterval() {
            // For 100 MiB this gives 5 MiB; for 10 MiB it gives 0.5 MiB, so the 2 MiB floor
            // applies, as it does when totalBytes is still 0.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setContentLength(long contentLength) {
            // Until this is called totalBytes stays 0, which is what PROGRESS broadcasts report as
            // TOTAL_BYTES.
            totalBytes = contentLength;
        }

        private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
            Intent i = new Intent();
            i.setAction("com.prideno.a_zaman.FileDownloader.broadcast.PROGRESS");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (requestIntent != null)
                i.putExtras(requestIntent.getExtras());
            i.putExtra("com.prideno.a_zaman.extra.FROM_URI", fromUri);
            i.putExtra("com.prideno.a_zaman.extra.PROGRESS_BYTES", progressBytes);
            i.putExtra("com.prideno.a_zaman.extra.TOTAL_BYTES", totalBytes);
            broadcastManager.sendBroadcast(i);
        }
    }
}
