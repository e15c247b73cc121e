package com.mivorio.dev713334.app773550;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * P is the package prefix shared by actions and extras, and X is the prefix of every extra's
     * name.
     */
    private static final String P = "com.mivorio.dev713334.app773550.", X = P + "extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();
    /**
     * The slow handler counts down sent once its first bytes are out, then waits on go before
     * sending the rest.
     */
    private final CountDownLatch sent = new CountDownLatch(1), go = new CountDownLatch(1);
    // Over the 2 MiB chunk: one progress mid-way and one at the end.
    private final byte[] body = new byte[3 << 20];
    private final File dir = app.getDir("dl", 0);
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // A fixed seed makes the body the same on every run.
        new Random(5).nextBytes(body);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            ex.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
            boolean accepted = "audio/*".equals(ex.getRequestHeaders().getFirst("Accept"));
            // The 404 check comes first, so a 404 path fails whatever Accept header was sent.
            // Every status claims the full body length.
            ex.sendResponseHeaders(path.endsWith("404") ? 404 : accepted ? 200 : 406, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body, 0, 1000);
            // Flushed before any pause so the downloader has really begun reading when sent fires.
            out.flush();
            if (path.startsWith("/slow")) {
                sent.countDown();
                try {
                    go.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // HttpHandler.handle may only throw IOException, so the interrupt is wrapped.
                    throw new IOException(e);
                }
            }
            out.write(body, 1000, body.length - 1000);
            ex.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The CATEGORY_DEFAULT above is needed for this filter to match FileDownloader's
        // broadcasts. These are all five actions it can send.
        for (String a : "DOWNLOADING PROGRESS DOWNLOADED ERROR CANCELLED".split(" ")) filter.addAction(P + "FileDownloader.broadcast." + a);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent download(String name) {
        // TO_PATH names the directory; the downloaded file is expected inside it, named after the
        // URL. A cancel must send the same TIMESTAMP, 9, to match this download.
        return new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name)
                .putExtra(X + "TO_PATH", dir.getPath()).putExtra(X + "ACCEPT_HEADER", "audio/*").putExtra(X + "TIMESTAMP", 9L)
                .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    private String run(Intent intent) throws Exception {
        got.clear();
        app.startService(intent);
        new AppHost().settle();
        return actions();
    }

    private String actions() {
        StringBuilder actions = new StringBuilder();
        // The 25 characters skipped are "FileDownloader.broadcast.", so an action ending in
        // ".broadcast.PROGRESS" is recorded as "PROGRESS".
        for (Intent i : got) actions.append(i.getAction().substring(P.length() + 25)).append(' ');
        return actions.toString().trim();
    }

    private Intent last() {
        return got.get(got.size() - 1);
    }

    @Test
    public void downloadsIntoFolderNamedAfterUrl() throws Exception {
        assertEquals("DOWNLOADING PROGRESS PROGRESS DOWNLOADED", run(download("track.wav")));
        File file = new File(dir, "track.wav");
        // The final broadcast carries the file's full path rather than the directory that was
        // passed in.
        assertEquals(file.getAbsolutePath(), last().getStringExtra(X + "TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        // The third broadcast is the second PROGRESS, which should report every byte of the total.
        Intent progress = got.get(2);
        assertEquals(body.length, progress.getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(body.length, progress.getLongExtra(X + "TOTAL_BYTES", 0));
        // No temporary or partial file is left beside the result.
        assertArrayEquals(new String[] {"track.wav"}, dir.list());
    }

    @Test
    public void keepsExistingFileWithoutOverwrite() throws Exception {
        File file = new File(dir, "track.wav");
        Files.write(file.toPath(), new byte[] {1});
        // An existing file with OVERWRITE false gives DOWNLOADED alone, with no DOWNLOADING, and
        // its contents are left as they were.
        assertEquals("DOWNLOADED", run(download("track.wav").putExtra(X + "OVERWRITE", false)));
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void unacceptableTypeAndHttpErrorGiveErrorAndNoFile() throws Exception {
        for (String name : new String[] {"page.html", "404"}) {
            // Each failure comes after DOWNLOADING. An empty directory means nothing partial is
            // left behind.
            assertEquals("DOWNLOADING ERROR", run(download(name)));
            assertTrue(last().getStringExtra(X + "ERROR_MESSAGE").contains(name.endsWith("404") ? "404" : "text/html"));
            assertEquals(0, dir.list().length);
        }
    }

    @Test
    public void missingParametersGiveError() throws Exception {
        // A missing target path fails before any download starts.
        assertEquals("ERROR", run(download("track.wav").putExtra(X + "TO_PATH", (String) null)));
        assertEquals(app.getString(R.string.error_invalid_parameters), last().getStringExtra(X + "ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsDownload() throws Exception {
        AppHost host = new AppHost();
        app.startService(download("slow.wav"));
        // Starts the service by hand instead of settling, so this thread stays free while the
        // worker is blocked on the slow response.
        host.start(shadowOf(app).getNextStartedService());
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        // The cancel names the same URL and timestamp as the running download.
        app.startService(new Intent(P + "FileDownloader.action.CANCEL").setClass(app, FileDownloader.class)
                .putExtra(X + "FROM_URI", download("slow.wav").getStringExtra(X + "FROM_URI")).putExtra(X + "TIMESTAMP", 9L));
        host.start(shadowOf(app).getNextStartedService());
        // Releases the server so the worker's blocked read returns and it can see the cancel.
        go.countDown();
        host.settle();
        // Robolectric doesn't destroy a service on stopSelf, so the queued cancel intent also
        // reaches onHandleIntent afterwards, which must not take it for a download.
        assertEquals("DOWNLOADING CANCELLED", actions());
        // A cancelled download leaves no partial file.
        assertEquals(0, dir.list().length);
    }
}
