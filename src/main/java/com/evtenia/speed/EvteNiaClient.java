/*
 * Keeps one client in a static field that init fills, and which isSessionValid,
 * matchesAnyWhiteList, networkType and TransferRecord read; the last three need init to have run
 * first. init returns at once while a thread of its own reads the saved settings and, when
 * dev_enabled is on, trades a SESSION line for a session id over TCP. initValid turns true when
 * that attempt ends, so callers poll isInitValid before trusting isInitOk. Settings are read again
 * on every query and report, so a change to Use PZ or the metrics address takes effect without a
 * new init. Each transfer becomes one space-separated line, logged and sent as a single UDP
 * datagram.
 */
package com.evtenia.speed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.regex.Pattern;

/**
 * The library's start: reads the settings that PzSettingsActivity saves, opens a session with the dev
 * server and reports each transfer to the metrics server.
 */
public class EvteNiaClient {

    /**
     * Replaced by each init; the tests set it back to null between runs.
     */
    static EvteNiaClient instance;

    private final Context context;
    private final String[] whiteList;
    /**
     * Volatile because openSession writes these on its own thread while other threads read them.
     */
    private volatile boolean initValid;
    /**
     * Stays null when dev_enabled is off, when the exchange throws, or when the server closes
     * without sending a line.
     */
    private volatile String sessionId;

    private EvteNiaClient(Context context, String[] whiteList) {
        this.context = context;
        this.whiteList = whiteList;
    }

    /**
     * Called once by the app; the session with the dev server is opened on a thread of its own.
     */
    public static EvteNiaClient init(Context context, String... whiteList) {
        // The application context is kept so the client does not hold on to the Activity passed
        // in.
        final EvteNiaClient client = new EvteNiaClient(context.getApplicationContext(), whiteList);
        instance = client;
        new Thread(new Runnable() {
            @Override
            public void run() {
                client.openSession();
            }
        }).start();
        return client;
    }

    private void openSession() {
        SharedPreferences prefs = PzSettingsActivity.getSharedPrefs(context);
        try {
            if (prefs.getBoolean("dev_enabled", false)) {
                // The settings screen stores ports as longs, hence getLong and the cast; 8811 is
                // used when none was saved.
                Socket socket = new Socket(prefs.getString("dev_server", null), (int) prefs.getLong("dev_port", 8811));
                try {
                    socket.getOutputStream().write(("SESSION " + context.getPackageName() + "\n").getBytes("UTF-8"));
                    // The socket has no read timeout, so a server that accepts but never answers
                    // holds this thread here and keeps initValid false, which the first test
                    // relies on.
                    sessionId = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
                    Log.log("EvteNiaClient", "session " + sessionId);
                } finally {
                    socket.close();
                }
            }
        } catch (IOException e) {
            Log.log("EvteNiaClient", "no session with the dev server: " + e);
        } finally {
            // the attempt has ended, however it ended
            initValid = true;
        }
    }

    public boolean isInitValid() {
        return initValid;
    }

    public boolean isInitOk() {
        return sessionId != null;
    }

    public boolean isEnabled() {
        return PzSettingsActivity.getSharedPrefs(context).getBoolean("use_pz", false);
    }

    /**
     * Needs a client, a session id and Use PZ ticked; reading instance once into a local keeps a
     * concurrent init from swapping it between the checks.
     */
    public static boolean isSessionValid() {
        EvteNiaClient client = instance;
        return client != null && client.isInitOk() && client.isEnabled();
    }

    public static boolean matchesAnyWhiteList(String url) {
        for (String entry : instance.whiteList) {
            if (Pattern.compile(entry).matcher(url).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The type of the active network, -1 when there is none.
     */
    static int networkType() {
        ConnectivityManager manager =
                (ConnectivityManager) instance.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info == null ? -1 : info.getType();
    }

    /**
     * Logs one transfer and sends it as a text line to the metrics server, when one is set.
     */
    public void reportTransfer(int status, int httpStatus, int networkType, byte flags, int duration,
                               byte errorCode, String endpoint, String host, String userAgent) {
        // Fields follow this fixed order, which the tests index into; a user agent that contains
        // spaces spreads over several trailing fields.
        String line = status + " " + httpStatus + " " + networkType + " " + flags + " " + duration + " "
                + errorCode + " " + endpoint + " " + host + " " + userAgent;
        Log.log("EvteNiaClient", "transfer " + line);
        SharedPreferences prefs = PzSettingsActivity.getSharedPrefs(context);
        String collectorIp = prefs.getString("dev_collector_ip", null);
        // With no metrics address only the log line is written.
        if (collectorIp == null || collectorIp.isEmpty()) {
            return;
        }
        try {
            byte[] data = line.getBytes("UTF-8");
            DatagramSocket socket = new DatagramSocket();
            try {
                // One datagram per transfer, with no reply awaited and no retry; 56789 is the port
                // used when none was saved.
                socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(collectorIp),
                        (int) prefs.getLong("dev_collector_port", 56789)));
            } finally {
                socket.close();
            }
        } catch (IOException e) {
            Log.log("EvteNiaClient", "report not sent: " + e);
        }
    }
}
