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
    private HttpServer server;
    private DatagramSocket metrics;
    /** What the HTTP server saw of the last request: method, X-Test header, Content-Type, body. */
    private String[] seen;

    @Before
    public void setUp() throws IOException {
        EvteNiaClient.instance = null;
        okHttp.interceptors().add(new EvteNiaInterceptor());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                seen = new String[] {exchange.getRequestMethod(), exchange.getRequestHeaders().getFirst("X-Test"),
                        exchange.getRequestHeaders().getFirst("Content-Type"),
                        new BufferedReader(new InputStreamReader(exchange.getRequestBody())).readLine()};
                exchange.getResponseHeaders().add("X-Answer", "yes");
                exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, 5);
                exchange.getResponseBody().write("hello".getBytes());
                exchange.close();
            }
        });
        server.start();
        metrics = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        metrics.setSoTimeout(500);
    }

    @After
    public void tearDown() {
        server.stop(0);
        metrics.close();
        EvteNiaClient.instance = null;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Stores the settings as PzSettingsActivity does, with Use Dev Server ticked, and starts the client. */
    private EvteNiaClient init(int devPort, boolean usePz) {
        PzSettingsActivity.getSharedPrefs(context).edit().putString("dev_server", "127.0.0.1")
                .putLong("dev_port", devPort).putString("dev_collector_ip", "127.0.0.1")
                .putLong("dev_collector_port", metrics.getLocalPort()).putBoolean("dev_enabled", true)
                .putBoolean("use_pz", usePz).commit();
        return EvteNiaClient.init(context, "/white/");
    }

    private EvteNiaClient start(int devPort, boolean usePz) throws InterruptedException {
        EvteNiaClient client = init(devPort, usePz);
        for (int i = 0; i < 500 && !client.isInitValid(); i++) {
            Thread.sleep(10);
        }
        assertTrue(client.isInitValid());
        return client;
    }

    private static int closedPort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    /** The fields of the next report, or null when none comes. */
    private String[] report() throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        try {
            metrics.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return new String(packet.getData(), 0, packet.getLength(), "UTF-8").split(" ");
    }

    @Test
    public void withNoClientOrBeforeItsInitEndsTheRequestGoesThroughUnrecorded() throws IOException {
        Request request = new Request.Builder().url(url("/white/a")).build();
        assertEquals("hello", okHttp.newCall(request).execute().body().string());

        // a dev server that never answers keeps the init from ending
        ServerSocket devServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        EvteNiaClient client = init(devServer.getLocalPort(), false);
        assertEquals("hello", okHttp.newCall(request).execute().body().string());
        assertFalse(client.isInitValid());
        devServer.close();
        assertNull(report());
    }

    @Test
    public void withoutASessionTheTransferIsReportedOnceWhenItsBodyIsRead() throws Exception {
        EvteNiaClient client = start(closedPort(), true);
        assertFalse(client.isInitOk());
        assertFalse(EvteNiaClient.isSessionValid());

        Response response = okHttp.newCall(new Request.Builder().url(url("/white/a")).build()).execute();
        assertNull(report());
        assertEquals("hello", response.body().string());

        String[] report = report();
        // completed, HTTP 200, flags: recorded, whitelisted and enabled but no session, not https
        assertArrayEquals(new String[] {"2", "200", "11", "0", "/white/a", "127.0.0.1"},
                new String[] {report[0], report[1], report[3], report[5], report[6], report[7]});
        assertNull(report());
    }

    @Test
    public void aFailedRequestIsReportedAndItsErrorReachesTheCaller() throws Exception {
        start(closedPort(), false);
        try {
            okHttp.newCall(new Request.Builder().url("http://127.0.0.1:" + closedPort() + "/b").build()).execute();
            fail();
        } catch (IOException expected) {
        }

        String[] report = report();
        // failed, kPZErrorInputStream, not whitelisted
        assertArrayEquals(new String[] {"3", "1", "1", "/b"}, new String[] {report[0], report[3], report[5], report[6]});
    }

    @Test
    public void withASessionTheRequestGoesOverHttpUrlConnection() throws Exception {
        final ServerSocket devServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final String[] sessionLine = new String[1];
        Thread devThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket socket = devServer.accept();
                    sessionLine[0] = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                    socket.getOutputStream().write("s42\n".getBytes());
                    socket.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        devThread.start();
        EvteNiaClient client = start(devServer.getLocalPort(), true);
        devThread.join();
        devServer.close();
        assertEquals("SESSION " + context.getPackageName(), sessionLine[0]);
        assertTrue(client.isInitOk());

        Response response = okHttp.newCall(new Request.Builder().url(url("/c")).header("X-Test", "t1")
                .post(RequestBody.create(MediaType.parse("text/plain"), "ping")).build()).execute();

        assertArrayEquals(new String[] {"POST", "t1", "text/plain; charset=utf-8", "ping"}, seen);
        assertEquals(200, response.code());
        assertEquals("yes", response.header("X-Answer"));
        assertEquals("hello", response.body().string());
        response = okHttp.newCall(new Request.Builder().url(url("/missing")).build()).execute();
        assertEquals(404, response.code());
        assertEquals("hello", response.body().string());
        assertNull(report());

        // with Use PZ turned off the session is not used and the transfer is recorded
        PzSettingsActivity.getSharedPrefs(context).edit().putBoolean("use_pz", false).commit();
        okHttp.newCall(new Request.Builder().url(url("/c")).build()).execute().body().string();
        assertEquals("5", report()[3]);
    }
}
