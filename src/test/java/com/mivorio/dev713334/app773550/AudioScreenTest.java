/*
 * Drives the Audio496815 screen end to end on Robolectric. A local HTTP server serves /a.ogg as
 * three bytes of audio/ogg and answers 404 for every other path. AppHost runs the services the
 * screen starts until nothing is pending. openScreen builds the activity, settles the host and
 * reads the current playlist's items. The tests then point items at the server or write track
 * files by hand to steer each case. The shadow media player, metadata retriever, toast and dialog
 * classes supply fake media and record what the screen shows.
 */
package com.mivorio.dev713334.app773550;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    private final AppHost host = new AppHost();
    private HttpServer server;
    private Audio496815 audio;
    private List<AudioItem> items;

    @Before
    public void openScreen() throws Exception {
        // Port 0 lets the system pick a free port; the tests read it back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            boolean found = ex.getRequestURI().getPath().equals("/a.ogg");
            ex.getResponseHeaders().add("Content-Type", "audio/ogg");
            // A length of -1 tells HttpServer that the 404 has no body.
            ex.sendResponseHeaders(found ? 200 : 404, found ? 3 : -1);
            if (found) ex.getResponseBody().write(new byte[] {1, 2, 3});
            ex.close();
        });
        server.start();
        audio = Robolectric.buildActivity(Audio496815.class).setup().get();
        // Runs the services the activity started so the current playlist exists before it is read.
        host.settle();
        // The tests change these AudioItem objects in place, so later taps on a row fetch whatever
        // URL was set here.
        items = Audio496815_PlaylistManager.getCurrentPlaylist().items;
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void listShowsTheExpandedTracks() {
        String[] titles = audio.getResources().getStringArray(R.array.Audio496815_track_titles);
        // Expects exactly one row in the list for each title in the resource array.
        assertEquals(titles.length, ((ViewGroup) audio.findViewById(R.id.track_list)).getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.track_title)).getText().toString());
        }
    }

    @Test
    public void tapDownloadsAndPlaysOrNamesTheFailedFile() throws Exception {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Track 0 gets the served file and track 1 gets a path the server answers with 404.
        items.get(0).fileUrl = base + "/a.ogg";
        items.get(1).fileUrl = base + "/gone.ogg";
        // TrackLoader saves the download under the URL's last segment, so this is the path a.ogg
        // will land at.
        File file = TrackLoader.trackFile(audio, items.get(0));
        DataSource source = DataSource.toDataSource(file.getPath());
        // Registers that path as playable media for the shadow player, so the screen's player can
        // take it as a data source.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo());
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        row(0).performClick();
        // Runs FileDownloader so its broadcast reaches the TrackLoader started by the tap.
        host.settle();
        // The three bytes the server sent.
        assertEquals(3, file.length());
        assertEquals(source, players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(audio.getString(R.string.Audio496815_now_playing, items.get(0).title),
                ((TextView) audio.findViewById(R.id.now_playing)).getText().toString());

        row(1).performClick();
        host.settle();
        // The 404 ends in an error, and the toast names the file by its last URL segment.
        assertEquals(audio.getString(R.string.Audio496815_unable_to_load_track, "gone.ogg"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsAlbumInfoOrTitleAndDescriptionOrFails() throws Exception {
        String path = downloaded(0);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Best");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Done once the screen marks the info dialog as showing.
        Dialog dialog = info(0, () -> audio.showingTrackInfo);
        // The expected values are in assertRows' order: title, artist, album, year, notes (null,
        // so hidden) and description.
        assertRows(dialog, items.get(0).title, "Ann", "Best", "1999", null, items.get(0).description);

        dialog.dismiss();
        dialog = info(1, () -> audio.showingTrackInfo);
        // Track 1 has no file written and no metadata registered, so only its title and
        // description are expected.
        assertRows(dialog, items.get(1).title, null, null, null, null, items.get(1).description);

        // The retriever throws for track 2's file, so a toast is expected instead of a dialog, and
        // the wait is for that toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(downloaded(2)), new IllegalArgumentException());
        info(2, () -> ShadowToast.getLatestToast() != null);
        assertEquals(audio.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    private View row(int index) {
        return ((ViewGroup) audio.findViewById(R.id.track_list)).getChildAt(index);
    }

    private String downloaded(int index) throws Exception {
        File file = TrackLoader.trackFile(audio, items.get(index));
        Files.write(file.toPath(), new byte[] {1});
        return file.getPath();
    }

    private Dialog info(int index, BooleanSupplier done) throws Exception {
        row(index).findViewById(R.id.track_info).performClick();
        // Polls up to 300 rounds of 10 ms, idling the main looper each round so anything posted to
        // it is handled.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
        return ShadowDialog.getLatestDialog();
    }

    private static void assertRows(Dialog dialog, String... values) {
        int[] rows = {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_year, R.id.info_notes, R.id.info_description};
        for (int i = 0; i < rows.length; i++) {
            TextView row = dialog.findViewById(rows[i]);
            // A null value means the row must be hidden. Otherwise the row must be visible and its
            // text must end with the value, which allows a label in front of it.
            assertEquals(values[i] != null, row.getVisibility() == View.VISIBLE);
            assertTrue(values[i] == null || row.getText().toString().endsWith(values[i]));
        }
    }
}
