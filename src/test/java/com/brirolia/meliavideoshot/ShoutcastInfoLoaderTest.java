/*
 * Runs ShoutcastInfoLoader against two servers on this machine and checks what reaches its
 * callback. load starts the loader, waits up to ten seconds for it to finish, then idles the main
 * looper so that any callback queued on the main thread has run before the asserts. The callback
 * writes the shared fields result, failedHtml and failureCode. The first test reads a live
 * ShoutcastServer's status page; the second test serves fixed pages from the JDK HttpServer and
 * checks the failure codes.
 */
package com.brirolia.meliavideoshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shoutcast.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoLoaderTest {
    /**
     * JUnit makes a fresh instance for each test, so these start as null and 0 in every test, but
     * within one test a second load overwrites what the first one left.
     */
    private DialogResult result;
    private String failedHtml;
    private int failureCode;

    private void load(String streamUrl) throws Exception {
        ShoutcastInfoLoader loader = new ShoutcastInfoLoader(new ShoutcastInfoLoader.Callback() {
            @Override
            public void onResult(DialogResult info) {
                result = info;
            }

            @Override
            public void onFailure(String html, int code) {
                failedHtml = html;
                failureCode = code;
            }
        });
        loader.execute(new String[]{streamUrl});
        loader.get(10, TimeUnit.SECONDS);
        // get only waits for the background work; without idling the looper, a callback posted to
        // the main thread would not yet have filled the fields.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheStatusLineOfTheStreamsServer() throws Exception {
        // The maximum of 50 and the bitrate of 128 come back unchanged as maxListeners and bitrate
        // in the asserts below.
        ShoutcastServer server = new ShoutcastServer(new byte[4000], 50, 128, "Melia, live");
        int port = server.start(0);
        // The server registers a listener in join before it writes the stream header, so reading
        // one byte means the listener is counted. The status page then reads 1,1,1,50,1,128,Melia,
        // live.
        try (Socket listener = new Socket("localhost", port)) {
            listener.getOutputStream().write("GET /;stream.mp3 HTTP/1.0\r\n\r\n".getBytes("ISO-8859-1"));
            listener.getInputStream().read();
            load("http://localhost:" + port + "/;stream.mp3");
        } finally {
            server.stop();
        }
        assertEquals(0, failureCode);
        // The title holds a comma, so the loader must take everything after the sixth comma as the
        // description.
        assertEquals("Melia, live", result.getDescription());
        assertEquals(1, result.currentListeners);
        assertEquals(1, result.online);
        assertEquals(1, result.peakListeners);
        assertEquals(50, result.maxListeners);
        assertEquals(1, result.uniqueListeners);
        assertEquals(128, result.bitrate);
    }

    @Test
    public void reportsAShortLineAndAPageThatIsNoStatusPage() throws Exception {
        // The handler lambda can only capture effectively final variables, so one-element arrays
        // let each step change the page and status after the server has started.
        final String[] page = new String[1];
        final int[] status = new int[1];
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", (HttpExchange exchange) -> {
            byte[] body = page[0].getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(status[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        String stream = "http://localhost:" + http.getAddress().getPort() + "/stream";
        try {
            page[0] = "<html><body>3,1,5</body></html>";
            status[0] = 200;
            load(stream);
            // A body with three fields instead of seven gives -3. The page text comes back, and
            // result must be the very object that DialogResult.empty() returns.
            assertEquals(-3, failureCode);
            assertEquals(page[0], failedHtml);
            assertSame(DialogResult.empty(), result);

            page[0] = "<html><body><h1>404 Not Found</h1></body></html>";
            status[0] = 404;
            load(stream);
            // A 404 gives -1. Because the expected code and page differ from the first step's, a
            // value left over from that step would fail here.
            assertEquals(-1, failureCode);
            assertEquals(page[0], failedHtml);
            assertSame(DialogResult.empty(), result);
        } finally {
            http.stop(0);
        }
    }
}
