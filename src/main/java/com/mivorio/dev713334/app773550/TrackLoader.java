package com.mivorio.dev713334.app773550;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Fetches a track's file into the app's storage through FileDownloader, listening to its local
 * broadcasts, and tells a TrackCallback how that went: onFileStatus with the file name and one of
 * the STATUS_ codes, then onTrackReady.
 */
class TrackLoader extends BroadcastReceiver {
    interface TrackCallback {
        void onTrackReady(TrackResult trackResult);

        void onFileStatus(String fileName, int status);
    }

    /** The file is downloaded (or was already) and can be played. */
    static final int STATUS_READY = 0;
    /** FileDownloader reported an error. */
    static final int STATUS_DOWNLOAD_ERROR = -1;
    /** The download ended without a file that holds anything. */
    static final int STATUS_FILE_UNUSABLE = -3;

    /**
     * These action and extra names must equal the ones FileDownloader uses, or no broadcast
     * matches.
     */
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev713334.app773550.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev713334.app773550.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev713334.app773550.extra.FROM_URI";

    private final LocalBroadcastManager broadcastManager;
    private final String uri;
    private final File file;
    private final TrackCallback callback;

    /**
     * Private so every loader gets registered for broadcasts through load().
     */
    private TrackLoader(Context context, AudioItem item, TrackCallback callback) {
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
        this.uri = item.fileUrl;
        this.file = trackFile(context, item);
        this.callback = callback;
    }

    /**
     * Starts fetching the item's file; a file already downloaded is kept and reported at once by
     * FileDownloader.
     */
    static void load(Context context, AudioItem item, TrackCallback callback) {
        TrackLoader loader = new TrackLoader(context, item, callback);
        IntentFilter filter = new IntentFilter(BROADCAST_DOWNLOADED);
        filter.addAction(BROADCAST_ERROR);
        // FileDownloader's broadcasts carry this category, and a filter must name every category
        // of the intents it matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service starts, so a reply sent at once is not missed.
        loader.broadcastManager.registerReceiver(loader, filter);

        // OVERWRITE false keeps a file already there. The item's trackType goes as the Accept
        // header.
        context.startService(new Intent(context, FileDownloader.class)
                .putExtra(EXTRA_FROM_URI, item.fileUrl)
                .putExtra("com.mivorio.dev713334.app773550.extra.TO_PATH", loader.file.getPath())
                .putExtra("com.mivorio.dev713334.app773550.extra.ACCEPT_HEADER", item.trackType)
                .putExtra("com.mivorio.dev713334.app773550.extra.OVERWRITE", false));
    }

    /**
     * Where the item's file is kept once downloaded: named after the last segment of its URL.
     */
    static File trackFile(Context context, AudioItem item) {
        // Two URLs ending in the same segment share one file. A URL with no path segment gives
        // null, and the File constructor then throws NullPointerException.
        return new File(context.getDir("tracks", Context.MODE_PRIVATE), Uri.parse(item.fileUrl).getLastPathSegment());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other loaders' downloads are broadcast to every loader.
        if (!uri.equals(intent.getStringExtra(EXTRA_FROM_URI))) {
            return;
        }
        // Unregistered on the first matching reply, so the callback fires once per load.
        broadcastManager.unregisterReceiver(this);

        boolean downloaded = BROADCAST_DOWNLOADED.equals(intent.getAction());
        // A zero-length file counts as unusable even when the download succeeded.
        boolean ready = downloaded && file.length() > 0;
        // onFileStatus always comes before onTrackReady.
        callback.onFileStatus(file.getName(), ready ? STATUS_READY
                : downloaded ? STATUS_FILE_UNUSABLE : STATUS_DOWNLOAD_ERROR);
        callback.onTrackReady(new TrackResult(file, ready));
    }
}
