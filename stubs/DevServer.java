// Stand-in for the dev server and the metrics server that com.evtenia.speed talks to, on this machine:
// each TCP connection's line is printed and answered with a new random session id, and each UDP
// datagram (one transfer report) is printed as it came.
// Run: java stubs/DevServer.java [session port, 8811] [metrics port, 56789]

import java.io.*;
import java.net.*;
import java.util.UUID;

public class DevServer {

    public static void main(String[] args) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ServerSocket sessions = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 8811, 50, loopback);
        final DatagramSocket metrics = new DatagramSocket(args.length > 1 ? Integer.parseInt(args[1]) : 56789, loopback);
        new Thread(new Runnable() {
            @Override
            public void run() {
                DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
                while (!metrics.isClosed()) {
                    try {
                        metrics.receive(packet);
                        System.out.println("report: " + new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
                    } catch (IOException e) {
                        System.out.println(e);
                    }
                }
            }
        }).start();
        System.out.println("sessions on port " + sessions.getLocalPort() + ", metrics on port " + metrics.getLocalPort());
        while (true) {
            try (Socket socket = sessions.accept()) {
                String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
                String session = UUID.randomUUID().toString();
                System.out.println(line + " -> session " + session);
                socket.getOutputStream().write((session + "\n").getBytes("UTF-8"));
            }
        }
    }
}
