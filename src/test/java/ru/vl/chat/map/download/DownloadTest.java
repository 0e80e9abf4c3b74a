/*
 * Covers map file downloading against a local HttpServer that serves a fixed body at /map and a
 * 404 everywhere else. DownloadTaskManager is checked for running a DownloadFileTask, reporting
 * completion through its listener, and leaving no file behind on failure. DownloadFileTask on its
 * own is checked for resuming from a partial temp file. HttpGetFileDownloader is checked for
 * accepting only a 200. The server starts on a free port before each test and stops after it.
 */
package ru.vl.chat.map.download;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick any free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "map data".getBytes();
                boolean found = exchange.getRequestURI().getPath().equals("/map");
                // A length of -1 tells HttpExchange there is no body, for the 404. For the 200,
                // the exact body length is declared.
                exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
                if (found) {
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                }
                // Closing the exchange ends the response, so the client sees the body complete.
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void managerRunsATaskToTheDestination() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous listener record which task completed.
        final DownloadFileTask[] completed = new DownloadFileTask[1];
        DownloadTaskManager manager = new DownloadTaskManager(activity, new DownloadTaskManager.OnTaskCompleteListener() {
            @Override
            public void onTaskComplete(DownloadFileTask task) {
                completed[0] = task;
            }
        });
        File destination = new File(folder.getRoot(), "maps/a.map");
        DownloadFileTask task = new DownloadFileTask(base + "/map", destination.getPath(), "Карта", false, null);
        manager.setupTask(task);
        // isWorking is true right after setupTask and false once the completion listener has run.
        assertTrue(manager.isWorking());
        // get blocks until the background result is ready. The listener is only seen after the
        // main looper has been idled.
        assertTrue(task.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(task, completed[0]);
        assertFalse(manager.isWorking());
        // The maps subfolder did not exist, so the task had to create it before writing.
        assertEquals("map data", new String(Files.readAllBytes(destination.toPath())));

        File missing = new File(folder.getRoot(), "maps/b.map");
        DownloadFileTask failed = new DownloadFileTask(base + "/none", missing.getPath(), "Карта", false, null);
        manager.setupTask(failed);
        // A 404 makes the task's result false and leaves nothing at the destination.
        assertFalse(failed.get());
        assertFalse(missing.exists());
    }

    @Test
    public void resumingFromAServerThatIgnoresTheRangeStartsOver() throws Exception {
        File destination = new File(folder.getRoot(), "maps/c.map");
        // The fourth argument is true here, the setting this test uses for resuming.
        DownloadFileTask task = new DownloadFileTask(base + "/map", destination.getPath(), "Карта", true, null);
        // The partial file is named destination + "." + md5 of the URL + ".tmp" and holds "map".
        // The server ignores any Range and answers 200 with the full body, so the result must be
        // exactly "map data" and not the partial bytes followed by the full body.
        Files.write(new File(destination.getPath() + "." + ru.vl.chat.map.util.StringUtil.md5(base + "/map") + ".tmp").toPath(), "map".getBytes());
        assertTrue(task.execute().get());
        assertEquals("map data", new String(Files.readAllBytes(destination.toPath())));
    }

    @Test
    public void httpGetDownloaderAcceptsOnly200() throws Exception {
        File destination = new File(folder.getRoot(), "x/a.map");
        // Registers StatFs figures of 100 blocks total, free and available for the x folder, so
        // StatFs queries on it return these counts.
        ShadowStatFs.registerStats(new File(folder.getRoot(), "x"), 100, 100, 100);
        assertEquals("map data", new String(Files.readAllBytes(
                new HttpGetFileDownloader().download(new URL(base + "/map"), destination.getPath()).toPath())));
        try {
            // A 404 must come out of download as an IOException, not as a file.
            new HttpGetFileDownloader().download(new URL(base + "/none"), new File(folder.getRoot(), "x/b.map").getPath());
            fail();
        } catch (IOException expected) {
        }
    }
}
