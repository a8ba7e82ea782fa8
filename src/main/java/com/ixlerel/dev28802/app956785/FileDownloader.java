/*
 * Downloads a URI to a file for each queued intent on the IntentService worker thread, one intent
 * at a time, and reports each stage through local broadcasts that carry the starting intent's
 * extras. onStartCommand runs on the main thread and handles ACTION_CANCEL at once. It sets the
 * volatile cancel flags on the service and on the current DownloadProgressListener, and the worker
 * reads those flags while Downloader.download calls back with progress. onHandleIntent reads the
 * extras, then downloadFile resolves the target file, holds a Wi-Fi lock and runs the download. A
 * run can end with a DOWNLOADED, CANCELLED or ERROR broadcast.
 */
package com.ixlerel.dev28802.app956785;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * A cancel intent targets the current download only when its EXTRA_FROM_URI and
     * EXTRA_TIMESTAMP match, as checked in onStartCommand.
     */
    public static final String ACTION_CANCEL = "com.ixlerel.dev28802.app956785.FileDownloader.action.CANCEL";

    public static final String BROADCAST_CANCELLED = "com.ixlerel.dev28802.app956785.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.ixlerel.dev28802.app956785.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.ixlerel.dev28802.app956785.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.ixlerel.dev28802.app956785.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.ixlerel.dev28802.app956785.FileDownloader.broadcast.PROGRESS";
    public static final String EXTRA_ACCEPT_HEADER = "com.ixlerel.dev28802.app956785.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev28802.app956785.extra.ERROR_MESSAGE";

    public static final String EXTRA_FROM_URI = "com.ixlerel.dev28802.app956785.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.ixlerel.dev28802.app956785.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.ixlerel.dev28802.app956785.extra.PROGRESS_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.ixlerel.dev28802.app956785.extra.TIMESTAMP";

    public static final String EXTRA_TO_PATH = "com.ixlerel.dev28802.app956785.extra.TO_PATH";
    public static final String EXTRA_TOTAL_BYTES = "com.ixlerel.dev28802.app956785.extra.TOTAL_BYTES";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev28802.app956785.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Set in onCreate, and every broadcast goes through it, so only receivers in this process see
     * them.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * which is why it is volatile. It is reset at the start of each handled intent.
     */
    private volatile boolean cancelled = false;
    /**
     * Set at the start of each handled intent, so onStartCommand can tell whether a cancel names
     * this download.
     */
    private volatile String fromUri;

    /**
     * Holds the listener of the latest download, so a cancel can reach a transfer that is already
     * running.
     */
    volatile DownloadProgressListener progressListener;

    /**
     * A value of 0, the default when the extra is absent, makes any cancel for the same URI match.
     */
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * @param originalIntent
     *            The Intent received by {@link #onHandleIntent(Intent)} that
     *            initially started the download.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
            Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent originalIntent) {
        // The method returns the target file on success, or when it already exists and overwrite
        // is false. It returns null when an argument is missing or an IOException occurs, and in
        // that second case an ERROR broadcast has already been sent.
        File toFile = null;
        if (fromUri != null && toPath != null) {
            toFile = new File(toPath);
            // A directory target gets a file name guessed from the URI. For example, a URI ending
            // in report.pdf with toPath "/sdcard/Download" gives "/sdcard/Download/report.pdf". If
            // no name can be guessed, the exception is thrown rather than broadcast.
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    toFile = new File(toFile, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // An existing file is kept without a DOWNLOADING broadcast, yet onHandleIntent still
            // reports it as DOWNLOADED.
            if (!overwrite && toFile.exists()) {
                return toFile;
            }

            // The lock keeps Wi-Fi active for the length of the transfer.
            final WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // With reference counting off, the single release in the finally block frees
                    // the lock however it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                final String toPathAbsolute = toFile.getAbsolutePath();
                // Notify the UI about which file we're downloading
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    // The caller's extras are copied first, so the URI and absolute path put in
                    // next replace any values of the same keys.
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, toPathAbsolute);
                broadcastManager.sendBroadcast(broadcastIntent);
                progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
                // A cancel that came in before the listener was stored still stops this download.
                progressListener.cancelled = cancelled;
                // A download that fails with an IOException reaches the catch below and returns
                // null.
                Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                return toFile;
            } catch (final IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), originalIntent);
            } finally {
                // The isHeld check skips the release when acquire failed.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    /**
     * Sends a CANCELLED broadcast with the caller's extras plus the given URI.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends an ERROR broadcast with the caller's extras, the URI and the message, which may be
     * null if the exception had none.
     */
    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        // Notify the UI about the error
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any onStartCommand, so the manager exists before any
        // broadcast is sent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Destroying the service marks any running download cancelled, so its next progress report
        // returns true.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; each download starts uncancelled.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Clears any cancel left over from the previous intent.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Existing files are overwritten unless the caller passes false.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            // Missing arguments are reported as ERROR, with no download and no CANCELLED or
            // DOWNLOADED broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        final File resultFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked after downloadFile returns, so a cancelled run reports CANCELLED
        // instead of DOWNLOADED even when a file was returned. A receiver can get CANCELLED twice
        // for one download: once from onStartCommand and once here.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        // A null result means the ERROR broadcast was already sent.
        if (resultFile != null) {
            final String resultPath = resultFile.getAbsolutePath();
            // Notify the UI that have a newly downloaded file
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, resultPath);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // For example, a cancel timestamp of 1000 against a current 900 matches, but 800
                // against 900 does not. A 0 on either side always matches.
                final boolean timestampMatch = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null URI cancels whatever is current, and an empty one cancels nothing. Any
                // other URI must equal the current one.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampMatch)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // The broadcast names the current download's URI, not the one in the cancel
                    // intent.
                    broadcastCancelled(this.fromUri, intent);
                    // The service keeps running, so downloads queued behind this one still run.
                }
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    // Report progress via the following broadcast:
    // com.ixlerel.dev28802.app956785.FileDownloader.broadcast.PROGRESS
    final class DownloadProgressListener implements Downloader.ProgressCallback {

        /**
         * Set from the service on the main thread and read on the worker thread in reportProgress.
         */
        volatile boolean cancelled;
        /**
         * Stays 0 until setTotalBytes is called.
         */
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        /**
         *
         * @param originalIntent
         *            The Intent received by
         *            {@link FileDownloader#onHandleIntent(Intent)} that
         *            initially started the download.
         */
        DownloadProgressListener(final String fromUri, final Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // The chunk is 5% of the total, with a minimum of 2 MiB. A 100 MiB total gives 5 MiB,
            // while 10 MiB or an unknown total of 0 gives 2 MiB. Totals above about 42.9 GB clamp
            // to Integer.MAX_VALUE in the int cast.
            return Math.max((int)(0.05 * ((double)totalBytes)), 2 * 1048576);
        }

        @Override
        public final boolean reportProgress(final long progressBytes) {
            // Progress broadcasts stop once cancelled. The returned flag reports the cancel state
            // back to the caller.
            if (!cancelled) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PROGRESS);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            // Later progress broadcasts carry this value as EXTRA_TOTAL_BYTES.
            this.totalBytes = totalBytes;
        }
    }
}
