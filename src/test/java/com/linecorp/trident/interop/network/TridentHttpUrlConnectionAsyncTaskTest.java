/*
 * Drives NativeHttpEngine.request against a local HttpServer on a free loopback port, then reads
 * the Call records the engine gathers per request id. The server's contexts echo the method,
 * upload mode and body, answer 404, return a 10000-byte body, and send gzip or deflate encoded
 * text. Requests finish asynchronously, so callsFor polls the shared calls list until the
 * request's last call is its final one, then checks that exactly one final call arrived. Every
 * request passes 9 as its first argument, and the request ids 1 to 9 keep the tests' calls apart.
 */
package com.linecorp.trident.interop.network;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.linecorp.trident.engine.NativeHttpEngine;
import com.linecorp.trident.engine.NativeHttpEngine.Call;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TridentHttpUrlConnectionAsyncTaskTest {
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        NativeHttpEngine.calls.clear();
        // Port 0 lets the system pick a free port, which open reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            // The echo body is method, "chunked" or "fixed", and request body joined by bars; a
            // chunked POST of "abc" gives "POST|chunked|abc".
            String chunked = "chunked".equals(exchange.getRequestHeaders().getFirst("Transfer-Encoding")) ? "chunked" : "fixed";
            reply(exchange, 200, null, (exchange.getRequestMethod() + "|" + chunked + "|"
                    + new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8));
        });
        server.createContext("/missing", exchange -> reply(exchange, 404, null, "not here".getBytes(UTF_8)));
        server.createContext("/big", exchange -> reply(exchange, 200, null, new byte[10000]));
        server.createContext("/gzip", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (OutputStream out = new GZIPOutputStream(body)) {
                out.write("zipped".getBytes(UTF_8));
            }
            reply(exchange, 200, "gzip", body.toByteArray());
        });
        server.createContext("/deflate", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (OutputStream out = new DeflaterOutputStream(body)) {
                out.write("deflated".getBytes(UTF_8));
            }
            reply(exchange, 200, "deflate", body.toByteArray());
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, int status, String encoding, byte[] body) throws IOException {
        // Two values under one name; the JDK server's Headers normalizes the name, so the
        // assertions look for "X-test: one" and "X-test: two" as separate lines.
        exchange.getResponseHeaders().add("X-Test", "one");
        exchange.getResponseHeaders().add("X-Test", "two");
        if (encoding != null) {
            exchange.getResponseHeaders().add("Content-Encoding", encoding);
        }
        // A fixed length is announced, so the response carries Content-length, 10 for
        // "GET|fixed|".
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private HttpURLConnection open(String path, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + server.getAddress().getPort() + path).openConnection();
        connection.setRequestMethod(method);
        return connection;
    }

    /** Every call for the request, once its final call has come; fails if more than one final call came. */
    private static List<Call> callsFor(int requestId) throws InterruptedException {
        List<Call> result = new ArrayList<>();
        // Up to 200 rounds of 50 ms, about 10 s; the list is rebuilt from all calls each round and
        // the loop stops once the newest call for the id is final.
        for (int wait = 0; wait < 200 && (result.isEmpty() || !result.get(result.size() - 1).kind.equals("final")); wait++) {
            Thread.sleep(50);
            result.clear();
            for (Call call : NativeHttpEngine.calls) {
                if (call.requestId == requestId) {
                    result.add(call);
                }
            }
        }
        // The extra 100 ms gives a second final call time to show up before the count.
        Thread.sleep(100);
        int finals = 0;
        for (Call call : NativeHttpEngine.calls) {
            finals += call.requestId == requestId && call.kind.equals("final") ? 1 : 0;
        }
        assertEquals(1, finals);
        return result;
    }

    private static Call finalCall(int requestId) throws InterruptedException {
        List<Call> calls = callsFor(requestId);
        return calls.get(calls.size() - 1);
    }

    @Test
    public void bufferedRequestsEndInOneFinalCallWithStatusHeadersAndBody() throws Exception {
        // From the echo results, the fifth argument selects a chunked upload, and from the
        // streaming test, the sixth selects delivery in chunks.
        NativeHttpEngine.request(9, open("/echo", "GET"), null, 1, false, false);
        NativeHttpEngine.request(9, open("/echo", "POST"), "abc".getBytes(UTF_8), 2, true, false);
        NativeHttpEngine.request(9, open("/echo", "POST"), "def".getBytes(UTF_8), 3, false, false);
        NativeHttpEngine.request(9, open("/missing", "GET"), null, 4, false, false);

        Call get = finalCall(1);
        assertEquals(200, get.status);
        assertEquals("OK", get.description);
        assertTrue(get.headers, get.headers.contains("X-test: one\nX-test: two\n"));
        // 10 is the byte length of the echoed "GET|fixed|".
        assertTrue(get.headers, get.headers.contains("Content-length: 10\n"));
        assertEquals("GET|fixed|", new String(get.data, UTF_8));
        assertEquals("POST|chunked|abc", new String(finalCall(2).data, UTF_8));
        assertEquals("POST|fixed|def", new String(finalCall(3).data, UTF_8));
        Call missing = finalCall(4);
        assertEquals(404, missing.status);
        assertEquals("not here", new String(missing.data, UTF_8));
    }

    @Test
    public void streamedResponseHandsHeadersThenChunksThenAFinalCallWithoutData() throws Exception {
        NativeHttpEngine.request(9, open("/big", "GET"), null, 5, false, true);

        List<Call> calls = callsFor(5);
        assertEquals("response", calls.get(0).kind);
        assertTrue(calls.get(0).headers.contains("Content-length: 10000\n"));
        int streamed = 0;
        // Every call between the first response call and the final one must be a stream chunk, and
        // their sizes must add up to the 10000-byte body.
        for (Call chunk : calls.subList(1, calls.size() - 1)) {
            assertEquals("stream", chunk.kind);
            streamed += chunk.data.length;
        }
        assertEquals(10000, streamed);
        // More than three calls means the body came in at least two chunks.
        assertTrue(calls.size() > 3);
        assertEquals(200, calls.get(calls.size() - 1).status);
        // When streamed, the final call carries the status but no data.
        assertNull(calls.get(calls.size() - 1).data);
    }

    @Test
    public void gzipAndDeflateBodiesArriveDecoded() throws Exception {
        NativeHttpEngine.request(9, open("/gzip", "GET"), null, 6, false, false);
        NativeHttpEngine.request(9, open("/deflate", "GET"), null, 7, false, false);

        // Bodies are expected already decoded according to their Content-Encoding.
        assertEquals("zipped", new String(finalCall(6).data, UTF_8));
        assertEquals("deflated", new String(finalCall(7).data, UTF_8));
    }

    @Test
    public void refusedOrMissingConnectionEndsInOneFinalCallWithStatusMinusOne() throws Exception {
        int closedPort;
        // The socket is opened and closed at once, so the port is free but nothing listens and the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        NativeHttpEngine.request(9, (HttpURLConnection) new URL("http://127.0.0.1:" + closedPort + "/").openConnection(),
                null, 8, false, false);
        // A null connection must also end in a single final call with status -1.
        NativeHttpEngine.request(9, null, null, 9, false, false);

        assertEquals(-1, finalCall(8).status);
        // Calling finalCall again is fine since it only reads the list and counts the finals
        // again.
        assertNull(finalCall(8).data);
        assertEquals(-1, finalCall(9).status);
    }
}
