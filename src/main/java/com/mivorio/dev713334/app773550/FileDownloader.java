/*
 * Downloads one file per queued request on the IntentService worker thread and reports each stage
 * as a local broadcast: DOWNLOADING, PROGRESS updates, then DOWNLOADED, ERROR or CANCELLED. Cancel
 * requests are read in onStartCommand on the main thread before they are queued, so they can reach
 * a download in progress. They set the volatile cancelled flags on the service and on the current
 * DownloadProgressListener, whose onProgress passes the flag back to FileFetcher. currentUri and
 * timestamp, written by the worker for each request, let a cancel target one download.
 */
package com.mivorio.dev713334.app773550;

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

/**
 * An {@link IntentService} that downloads files on a separate handler thread
 * and reports its state through local broadcasts.
 */
public class FileDownloader extends IntentService {
    /**
     * Created in onCreate; every report goes through it, so only receivers in this process see
     * them.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by cancel requests and onDestroy, read by the worker after the
     * fetch returns.
     */
    private volatile boolean cancelled;
    /**
     * A targeted cancel only takes effect when its FROM_URI equals this.
     */
    private volatile String currentUri;
    // Timestamp of the current request; cancel requests older than this are ignored.
    private volatile long timestamp;
    /**
     * Replaced at the start of each download; onStartCommand reads it on the main thread to flag
     * the fetch in progress.
     */
    DownloadProgressListener progressListener;

    public FileDownloader() {
        // The name is used for the worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev713334.app773550.FileDownloader.action.CANCEL")) {
                    final String uri = intent.getStringExtra("com.mivorio.dev713334.app773550.extra.FROM_URI");
                    // 0 means no timestamp was sent; with a current timestamp of 500, a cancel
                    // stamped 400 is ignored while 0, 500 or 600 pass.
                    final long timestamp = intent.getLongExtra("com.mivorio.dev713334.app773550.extra.TIMESTAMP", 0);

                    // A timestamp that was sent must not be older than the internal one.
                    boolean goodTimestamp = !(timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp);
                    // Without a uri everything is cancelled; otherwise the uri must match the
                    // current download and the timestamp must be good.
                    if (uri == null || (uri.length() > 0 && uri.equals(this.currentUri) && goodTimestamp)) {
                        // Both flags are set because the fetch polls the listener's copy while
                        // onHandleIntent checks the service's; an empty FROM_URI never reaches
                        // this.
                        this.cancelled = true;
                        if (progressListener != null) progressListener.cancelled = true;
                        // Reported with the current URI rather than the request's, so a cancel
                        // without a URI still names what was stopped; it is null if no download
                        // has started.
                        this.sendCancelledBroadcast(this.currentUri, intent);
                        // This stops the service regardless of other start requests, and onDestroy
                        // then sets the flags again.
                        this.stopSelf();
                    }
                }
            }
        }

        // Each intent, cancels included, still goes to the base class, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Lets a fetch still running on the worker end at its next progress report.
        this.cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand; its queued copy is not a download.
        if ("com.mivorio.dev713334.app773550.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // A cancel of an earlier download does not carry over to this one.
        this.cancelled = false;
        // Stored in fields so onStartCommand can match later cancel requests against them.
        this.currentUri = intent.getStringExtra("com.mivorio.dev713334.app773550.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.mivorio.dev713334.app773550.extra.TIMESTAMP", 0);
        final String path = intent.getStringExtra("com.mivorio.dev713334.app773550.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.mivorio.dev713334.app773550.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev713334.app773550.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is on unless the request turns it off.
        final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev713334.app773550.extra.OVERWRITE", true);

        // The error broadcast may carry a null FROM_URI here.
        if (this.currentUri == null || path == null) {
            this.sendErrorBroadcast(this.currentUri, this.getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // A null result means an IOException was already reported as ERROR.
        File finalFile = downloadFile(this.currentUri, path, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A cancellation issued during the download was already reported by onStartCommand.
        if (this.cancelled) {
            return;
        }

        if (finalFile != null) this.sendDownloadedBroadcast(this.currentUri, finalFile.getAbsolutePath(), intent);
    }

    /**
     * Downloads a file and stores it locally.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) return null;

        // toPath may name a file or an existing directory; a directory dir and a URL ending in
        // /cat.jpg give dir/cat.jpg.
        File finalFile = new File(toPath);
        // For a directory, a file name is derived from the download URL and appended to it.
        if (finalFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
            finalFile = new File(finalFile, filename);
        }

        // If the caller decided not to overwrite, report the existing file as downloaded.
        if (!overwrite && finalFile.exists()) {
            return finalFile;
        }

        // Acquire a Wi-Fi lock for the duration of this operation.
        WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The lock keeps Wi-Fi awake for the transfer.
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it fully.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    // A refusal is only logged and the download goes on without the lock.
                    ex.printStackTrace();
                }
            }

            final String finalFileString = finalFile.getAbsolutePath();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev713334.app773550.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Request extras go in first so the entries put below replace any of the same name.
            if (originalIntent != null) broadcastIntent.putExtras(originalIntent.getExtras());

            broadcastIntent.putExtra("com.mivorio.dev713334.app773550.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.mivorio.dev713334.app773550.extra.TO_PATH", finalFileString);
            this.broadcastManager.sendBroadcast(broadcastIntent);

            // The listener keeps its own copy of the request intent for its PROGRESS broadcasts.
            this.progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            // A cancel that came before the listener existed only set the service's flag.
            progressListener.cancelled = this.cancelled;
            // The listener gives the fetch its chunk size, takes the total size and answers each
            // progress report with the cancel flag.
            FileFetcher.fetch(fromUri, finalFile, acceptHeader, unacceptableMimeTypes, progressListener);

            // Also returned when the fetch stopped on a cancel; onHandleIntent then skips the
            // DOWNLOADED broadcast.
            return finalFile;

        } catch (IOException e) {
            e.printStackTrace();
            this.sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
        } finally {
            // isHeld covers a lock whose acquire was refused.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    /**
     * Turns FileFetcher progress reports into PROGRESS broadcasts and answers each with whether to
     * stop.
     */
    private final class DownloadProgressListener implements FileFetcher.FetchCallback {
        private String fromUri;
        private long totalBytes;

        private Intent originalIntent;
        // Set from the main thread while the worker fetches.
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total but at least 2 MiB: 100,000,000 bytes gives 5,000,000,
            // while 10,000,000 bytes, or an unknown total of 0, gives 2,097,152.
            return Math.max((int) (this.totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long value) {
            // Until this is called, totalBytes stays 0, so chunks use the 2 MiB floor and PROGRESS
            // reports a total of 0.
            this.totalBytes = value;
        }

        @Override
        public final boolean onProgress(long transferredBytes) {
            // Once cancelled, reports stop being broadcast and true is returned each time.
            if (!cancelled) {
                sendProgressBroadcast(this.fromUri, transferredBytes, this.totalBytes, this.originalIntent);
            }

            return cancelled;
        }
    } // DownloadProgressListener


    /**
     * The total is 0 if setTotalBytes was never called.
     */
    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev713334.app773550.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) broadcastIntent.putExtras(originalIntent.getExtras());

        broadcastIntent.putExtra("com.mivorio.dev713334.app773550.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev713334.app773550.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra("com.mivorio.dev713334.app773550.extra.TOTAL_BYTES", totalBytes);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * TO_PATH is the resolved file, which differs from the requested path when a directory was
     * given.
     */
    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev713334.app773550.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) broadcastIntent.putExtras(originalIntent.getExtras());

        broadcastIntent.putExtra("com.mivorio.dev713334.app773550.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev713334.app773550.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Extras are copied only when the intent has any.
     */
    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev713334.app773550.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) broadcastIntent.putExtras(originalIntent.getExtras());

        broadcastIntent.putExtra("com.mivorio.dev713334.app773550.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev713334.app773550.extra.ERROR_MESSAGE", errorMessage);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the extras of the cancel request, not those of the cancelled download.
     */
    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev713334.app773550.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) broadcastIntent.putExtras(originalIntent.getExtras());

        broadcastIntent.putExtra("com.mivorio.dev713334.app773550.extra.FROM_URI", fromUri);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }
}
