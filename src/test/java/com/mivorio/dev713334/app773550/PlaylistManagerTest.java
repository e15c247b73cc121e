/*
 * Robolectric tests run the playlist manager service through expanding, saving, loading, rejecting
 * missing or stale files, cancelling, and file round trips. Results are observed as local
 * broadcasts. A receiver registered before each test keeps the latest intent for each action in
 * got. run() starts the service and settles the app through AppHost, so broadcasts have arrived
 * before the test asserts. The current playlist is static state that the tests set or clear
 * directly and compare with AudioService's playlist.
 */
package com.mivorio.dev713334.app773550;

import static com.mivorio.dev713334.app773550.Audio496815_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by action, so a later broadcast with the same action replaces the earlier one.
     */
    private final Map<String, Intent> got = new HashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.put(intent.getAction(), intent);
        }
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // A filter that lists the default category still matches intents that carry it, because
        // each of an intent's categories must appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_PLAYLIST_ERROR}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void expandsSavesAndLoadsBackTheSameTracks() throws Exception {
        Playlist before = new Playlist("pl-1", "Tracks");
        before.author = "Author";
        // Expanding fills this playlist's items from four parallel string arrays. With
        // save-after-expanding set, it also writes the playlist to the file "saved".
        setCurrentPlaylist(before);
        run(new Intent(ACTION_EXPAND_PLAYLIST, null, app, Audio496815_PlaylistManager.class)
                .putExtra(EXTRA_INTENT_FILES_RES_ID, R.array.Audio496815_track_files)
                .putExtra(EXTRA_INTENT_TITLES_RES_ID, R.array.Audio496815_track_titles)
                .putExtra(EXTRA_INTENT_DESCRIPTIONS_RES_ID, R.array.Audio496815_track_descriptions)
                .putExtra(EXTRA_INTENT_TRACK_TYPES_RES_ID, R.array.Audio496815_track_types)
                .putExtra(EXTRA_INTENT_FILENAME, "saved").putExtra(EXTRA_INTENT_SAVE_AFTER_EXPANDING, true));
        assertEquals("pl-1", got.get(BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals("saved", got.get(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
        Playlist expanded = AudioService.getPlaylist();
        // Expansion works in place: the service's playlist is the same object as the current one.
        assertSame(getCurrentPlaylist(), expanded);
        assertEquals(resourceTracks(), tracks(expanded));

        // Clearing the current playlist makes the load build a new Playlist from the file, hence
        // assertNotSame. The author and tracks must survive, and the status must read FRESH.
        setCurrentPlaylist(null);
        run(createLoadIntent(app, "saved"));
        assertEquals("pl-1", got.get(BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
        Playlist loaded = AudioService.getPlaylist();
        assertNotSame(expanded, loaded);
        assertSame(getCurrentPlaylist(), loaded);
        assertEquals("Author", loaded.author);
        assertEquals(resourceTracks(), tracks(loaded));
    }

    @Test
    public void missingOrStaleFileIsNotLoaded() throws Exception {
        // A file that was never written reports NOT_FOUND.
        run(createLoadIntent(app, "none"));
        assertEquals("NOT_FOUND", got.get(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));

        Playlist.PlaylistFile old = new Playlist.PlaylistFile(new Playlist("pl-2", "Old"));
        // The timestamp is moved back 60 000 ms against a 1000 ms maximum age. The file is older
        // than the limit, so it must report STALE.
        old.timestamp -= 60000;
        write("old", old);
        run(createLoadIntent(app, "old").putExtra(EXTRA_INTENT_MAX_AGE_MILLISECS, 1000L));
        assertEquals("STALE", got.get(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void cancelStopsAQueuedLoad() throws Exception {
        AppHost host = new AppHost();
        // A first start through AppHost gives the service instance whose worker looper is then
        // paused.
        IntentService service = (IntentService) host.start(new Intent(app, Audio496815_PlaylistManager.class));
        Looper worker = AppHost.worker(service);
        // Holds the worker so that the cancel reaches onStartCommand before the load is handled.
        shadowOf(worker).pause();
        host.start(createLoadIntent(app, "none"));
        host.start(new Intent(ACTION_CANCEL_LOADING, null, app, Audio496815_PlaylistManager.class));
        // Releasing the worker runs the queued load, which has to honour the cancel. Idling the
        // main looper then delivers the error broadcast.
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(app));
        assertEquals("CANCELLED_LOADING", got.get(BROADCAST_PLAYLIST_ERROR).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void fileKeepsNullFieldsAndFailsWhenTruncated() throws Exception {
        // Null title and description must come back as null after the write and load.
        Playlist playlist = new Playlist("pl-3", null);
        playlist.items.add(new AudioItem("url", "title", null, "audio/wav"));
        write("whole", new Playlist.PlaylistFile(playlist));
        Playlist.PlaylistFile whole = new Playlist.PlaylistFile();
        whole.load(app, "whole");
        assertEquals(Playlist.PlaylistFile.PlaylistFileState.COMPLETE, whole.state);
        assertNull(whole.playlist.title);
        assertEquals(tracks(playlist), tracks(whole.playlist));

        // The file is copied without its last byte: n bytes become n - 1. Loading it must throw
        // IOException and leave the state at FAILED.
        byte[] bytes = java.nio.file.Files.readAllBytes(app.getFileStreamPath("whole").toPath());
        try (FileOutputStream out = app.openFileOutput("cut", Context.MODE_PRIVATE)) {
            out.write(bytes, 0, bytes.length - 1);
        }
        Playlist.PlaylistFile cut = new Playlist.PlaylistFile();
        assertThrows(IOException.class, () -> cut.load(app, "cut"));
        assertEquals(Playlist.PlaylistFile.PlaylistFileState.FAILED, cut.state);
    }

    /**
     * Starts the service and settles the app, so the intent is handled and its broadcasts are
     * delivered before this returns.
     */
    private void run(Intent intent) throws Exception {
        app.startService(intent);
        new AppHost().settle();
    }

    /**
     * Writes with PlaylistFile.write into app-private storage under the given name, the same place
     * load(app, name) reads from.
     */
    private void write(String filename, Playlist.PlaylistFile file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(filename, Context.MODE_PRIVATE))) {
            file.write(out);
        }
    }

    /**
     * Joins the nth entry of each of the four arrays with "|": file f, title t, description d and
     * type y give "f|t|d|y". The number of rows follows the files array.
     */
    private List<String> resourceTracks() {
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.Audio496815_track_files);
        String[] titles = res.getStringArray(R.array.Audio496815_track_titles);
        String[] descriptions = res.getStringArray(R.array.Audio496815_track_descriptions);
        String[] types = res.getStringArray(R.array.Audio496815_track_types);
        List<String> result = new ArrayList<>();
        for (int n = 0; n < files.length; n++) {
            result.add(files[n] + "|" + titles[n] + "|" + descriptions[n] + "|" + types[n]);
        }
        return result;
    }

    /**
     * Uses the same format as resourceTracks, with null fields appearing as "null".
     */
    private static List<String> tracks(Playlist playlist) {
        List<String> result = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            result.add(item.fileUrl + "|" + item.title + "|" + item.description + "|" + item.trackType);
        }
        return result;
    }
}
