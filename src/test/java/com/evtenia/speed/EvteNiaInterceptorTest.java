/*
 * Drives EvteNiaInterceptor through a real OkHttp client against a local HttpServer, while a
 * DatagramSocket receives the transfer reports. Settings go into the same shared preferences the
 * client reads, and a ServerSocket plays the dev server whenever a session is needed. Each test
 * waits for the client's init thread through isInitValid before relying on session state. Reports
 * are split on spaces into reportTransfer's field order and compared by index.
 */
package com.evtenia.speed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EvteNiaInterceptorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final OkHttpClient okHttp = new OkHttpClient();
    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private HttpServer server;
    private DatagramSocket metrics;
    /** The method, X-Test header, Content-Type and body of the last request the server saw. */
    private volatile String[] seen;

    @Before
    public void setUp() throws IOException {
        // Clears any client left over from an earlier test, since the interceptor and
        // TransferRecord read the static instance.
        EvteNiaClient.instance = null;
        // Added as an application interceptor, so every call made by this client passes through
        // it.
        okHttp.interceptors().add(new EvteNiaInterceptor());
        // Port 0 picks a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                seen = new String[] {exchange.getRequestMethod(), exchange.getRequestHeaders().getFirst("X-Test"),
                        exchange.getRequestHeaders().getFirst("Content-Type"), readLine(exchange.getRequestBody())};
                exchange.getResponseHeaders().add("X-Answer", "yes");
                if (exchange.getRequestURI().getPath().equals("/gone")) {
                    // A length of -1 means no response body, so the client sees an empty body for
                    // /gone.
                    exchange.sendResponseHeaders(410, -1);
                    exchange.close();
                    return;
                }
                // The length 5 fits "hello"; /missing still sends that body with its 404, so the
                // test can check that bodies pass through on error codes.
                exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, 5);
                exchange.getResponseBody().write("hello".getBytes());
                exchange.close();
            }
        });
        server.start();
        metrics = new DatagramSocket(0, loopback);
        // report() waits at most 500 ms, so a report that never comes gives null instead of a
        // hang.
        metrics.setSoTimeout(500);
    }

    @After
    public void tearDown() {
        server.stop(0);
        metrics.close();
        EvteNiaClient.instance = null;
    }

    private static String readLine(java.io.InputStream in) throws IOException {
        return new BufferedReader(new InputStreamReader(in)).readLine();
    }

    /** Stores the settings as PzSettingsActivity does, with Use Dev Server ticked, and starts the client. */
    private EvteNiaClient init(int devPort, boolean usePz) {
        // commit writes at once, before init starts the thread that reads these values.
        PzSettingsActivity.getSharedPrefs(context).edit().putString("dev_server", "127.0.0.1")
                .putLong("dev_port", devPort).putString("dev_collector_ip", "127.0.0.1")
                .putLong("dev_collector_port", metrics.getLocalPort()).putBoolean("dev_enabled", true)
                .putBoolean("use_pz", usePz).commit();
        // "/white/" is the only whitelist regex, so paths containing it count as whitelisted.
        return EvteNiaClient.init(context, "/white/");
    }

    private static void awaitInit(EvteNiaClient client) throws InterruptedException {
        // Up to 500 polls at 10 ms, about five seconds.
        for (int i = 0; i < 500 && !client.isInitValid(); i++) {
            Thread.sleep(10);
        }
        assertTrue(client.isInitValid());
    }

    private static int closedPort() throws IOException {
        // Binding port 0 and then closing it leaves a port that refuses connections; it serves
        // both as a dev server that fails at once and as a request target that fails.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    private Response get(String url) throws IOException {
        return okHttp.newCall(new Request.Builder().url(url).build()).execute();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The fields of the next report, or null when none comes. */
    private String[] report() throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        try {
            metrics.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        // The fields come out as 0 status ordinal, 1 HTTP status, 2 network type, 3 flags, 4
        // duration, 5 error ordinal, 6 endpoint, 7 host, then the user agent; 2 and 4 vary from
        // run to run, so the tests skip them.
        return new String(packet.getData(), 0, packet.getLength(), "UTF-8").split(" ");
    }

    @Test
    public void withNoClientOrBeforeItsInitEndsTheRequestGoesThroughUnrecorded() throws IOException {
        // With no client at all the request must still succeed.
        assertEquals("hello", get(url("/white/a")).body().string());

        // a dev server that never answers keeps the init from ending
        ServerSocket devServer = new ServerSocket(0, 1, loopback);
        // Backlog 1 lets the client's connect succeed even though accept is never called, so
        // openSession blocks on its read.
        EvteNiaClient client = init(devServer.getLocalPort(), false);
        assertEquals("hello", get(url("/white/a")).body().string());
        // Checked after the request, which proves the request ran while init had not yet ended.
        assertFalse(client.isInitValid());
        devServer.close();
        // Neither request sent anything to the metrics socket.
        assertNull(report());
    }

    @Test
    public void withoutASessionEachTransferIsReportedOnceWhenItsBodyIsReadOrItFails() throws Exception {
        // The closed dev port makes the connect fail, so init ends without a session.
        EvteNiaClient client = init(closedPort(), true);
        awaitInit(client);
        assertFalse(client.isInitOk());

        Response response = get(url("/white/a"));
        // No report is sent until the body has been read to its end.
        assertNull(report());
        assertEquals("hello", response.body().string());
        String[] report = report();
        // completed, HTTP 200, flags: recorded, whitelisted and enabled but no session, not https
        assertArrayEquals(new String[] {"2", "200", "11", "0", "/white/a", "127.0.0.1"},
                new String[] {report[0], report[1], report[3], report[5], report[6], report[7]});
        // The transfer is reported only once.
        assertNull(report());

        try {
            get("http://127.0.0.1:" + closedPort() + "/b");
            fail();
        } catch (IOException expected) {
        }
        // A connection failure is reported even though no body was ever read.
        report = report();
        // failed, kPZErrorInputStream, not whitelisted
        assertArrayEquals(new String[] {"3", "9", "1", "/b"}, new String[] {report[0], report[3], report[5], report[6]});
    }

    @Test
    public void withASessionTheRequestGoesOverHttpUrlConnection() throws Exception {
        ServerSocket devServer = new ServerSocket(0, 1, loopback);
        EvteNiaClient client = init(devServer.getLocalPort(), true);
        // The test accepts the session connection itself and answers as the dev server would.
        Socket session = devServer.accept();
        assertEquals("SESSION " + context.getPackageName(), readLine(session.getInputStream()));
        // This reply line becomes sessionId, which makes isInitOk true.
        session.getOutputStream().write("s42\n".getBytes());
        session.close();
        devServer.close();
        awaitInit(client);
        assertTrue(client.isInitOk());

        // With a session and Use PZ on, the checks below show that method, headers, body, status,
        // response headers and response bodies all survive that path, including a 404 with a body
        // and a 410 without one.
        Response response = okHttp.newCall(new Request.Builder().url(url("/c")).header("X-Test", "t1")
                .post(RequestBody.create(MediaType.parse("text/plain"), "ping")).build()).execute();

        // OkHttp adds the charset to text/plain when the body is built from a String.
        assertArrayEquals(new String[] {"POST", "t1", "text/plain; charset=utf-8", "ping"}, seen);
        assertEquals(200, response.code());
        assertEquals("yes", response.header("X-Answer"));
        assertEquals("hello", response.body().string());
        response = get(url("/missing"));
        assertEquals(404, response.code());
        assertEquals("hello", response.body().string());
        response = get(url("/gone"));
        assertEquals(410, response.code());
        assertEquals("", response.body().string());
        // No report is sent for the transfers that went through the session.
        assertNull(report());

        // with Use PZ turned off the session is not used and the transfer is recorded
        PzSettingsActivity.getSharedPrefs(context).edit().putBoolean("use_pz", false).commit();
        get(url("/c")).body().string();
        // The flags field now reads 5, where the no-session test read 11.
        assertEquals("5", report()[3]);
    }
}
