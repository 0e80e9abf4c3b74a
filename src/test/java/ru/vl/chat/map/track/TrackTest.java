/*
 * Covers the track pipeline. TrackPointsJsonConverter serializes TrackPoints, TrackPointFilter
 * decides which points are worth keeping, TrackingUploader posts JSON over HTTP, and
 * TrackingUploadTask must keep its points when the upload fails. A local HttpServer records the
 * decoded request bodies and answers with a status the test can change between calls.
 */
package ru.vl.chat.map.track;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    private static TrackPoint point(double lat, double lon, double heading, double accuracy, long time) {
        // The fixed arguments 12.8 and 1.18 reappear in the JSON at the positions the pattern
        // below expects.
        return new TrackPoint(lat, lon, 12.8, accuracy, 1.18, heading, time);
    }

    @Test
    public void convertsPointsToTheServerFormat() {
        String json = TrackPointsJsonConverter.convertToJSONString("7",
                Arrays.asList(point(43.115047, 131.884983, 10.9, 37, 1330031236), point(1, 2, 0, 5, 1)));
        // udid is the given id with a "b" in front, and sent is any number. Each point is an
        // array: 0, then latitude, longitude, 12.8, accuracy, 1.18, heading and time, in the same
        // order as the constructor arguments.
        assertTrue(json, json.matches("\\{\"udid\":\"b7\",\"sent\":\\d+,\"points\":\\["
                + "\\[0,43.115047,131.884983,12.8,37.0,1.18,10.9,1330031236\\],\\[0,1.0,2.0,12.8,5.0,1.18,0.0,1\\]\\]\\}"));
        // An empty list still produces an empty points array.
        assertTrue(TrackPointsJsonConverter.convertToJSONString("7", Collections.<TrackPoint>emptyList()).endsWith("\"points\":[]}"));
    }

    @Test
    public void sendsAnAltitudeAboveTwoKilometres() {
        // An altitude of 2500 is sent unchanged as 2500.0.
        String json = TrackPointsJsonConverter.convertToJSONString("7", Collections.singletonList(new TrackPoint(1, 2, 2500, 5, 0, 0, 1)));
        assertTrue(json, json.contains("[0,1.0,2.0,2500.0,"));
    }

    @Test
    public void keepsPointsThatDifferEnough() {
        TrackPoint previous = point(43.0, 131.0, 10, 5, 1000);
        // Against a point at 43.0, 131.0 with heading 10 at time 1000: a move of 0.0001° (about 11
        // m), a 2° turn and 10 s later gives false. The same spot 60 s later gives true. A move of
        // 0.001° (about 111 m) gives true, and so does a 20° turn. The 20° turn with accuracy 2000
        // gives false, and null gives false.
        assertFalse(TrackPointFilter.filterTrackPointWithPreviousTrackPoint(point(43.0001, 131.0, 12, 5, 1010), previous));
        assertTrue(TrackPointFilter.filterTrackPointWithPreviousTrackPoint(point(43.0, 131.0, 10, 5, 1060), previous));
        assertTrue(TrackPointFilter.filterTrackPointWithPreviousTrackPoint(point(43.001, 131.0, 10, 5, 1010), previous));
        assertTrue(TrackPointFilter.filterTrackPointWithPreviousTrackPoint(point(43.0, 131.0, 30, 5, 1010), previous));
        assertFalse(TrackPointFilter.filterTrackPointWithPreviousTrackPoint(point(43.0, 131.0, 30, 2000, 1010), previous));
        assertFalse(TrackPointFilter.filterTrackPointWithPreviousTrackPoint(null, previous));
    }

    @Test
    public void uploaderTakesOnlyA200AsSuccess() throws Exception {
        final List<String> bodies = new ArrayList<>();
        final int[] status = {200};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // Reads the request body byte by byte until the end of the stream.
                for (int b; (b = in.read()) != -1; ) body.write(b);
                // The body is URL-decoded, so it can be compared as plain text.
                bodies.add(URLDecoder.decode(body.toString("UTF-8"), "UTF-8"));
                exchange.sendResponseHeaders(status[0], -1);
                exchange.close();
            }
        });
        server.start();
        try {
            // The uploader posts to /t, and the handler registered at "/" catches that path too.
            TrackingUploader uploader = new TrackingUploader(new URI("http://127.0.0.1:" + server.getAddress().getPort() + "/t"));
            assertTrue(uploader.upload("{\"a\":1}"));
            // The JSON arrives as the value of a single json= form field.
            assertEquals("json={\"a\":1}", bodies.get(0));
            // The next answer is 500, and upload must then return false.
            status[0] = 500;
            assertFalse(uploader.upload("{}"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void taskKeepsPointsWhenTheUploadFails() throws Exception {
        List<TrackPoint> track = new ArrayList<>(Arrays.asList(point(1, 2, 0, 5, 1)));
        // No server runs in this test, so the upload fails, and the list passed to setTrack must
        // still hold its single point afterwards.
        TrackingUploadTask task = new TrackingUploadTask(RuntimeEnvironment.getApplication(), 7);
        task.setTrack(track);
        task.execute().get();
        assertEquals(1, track.size());
    }
}
