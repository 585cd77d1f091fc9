// Stand-in for the OpenVPN engine, the native process that would speak the OpenVPN protocol and feed
// the VPN device. It only opens a TCP connection to the profile's remote host and port, reports the
// engine states CONNECTING through CONNECTED when that succeeds, keeps the link alive with pings
// (counting the bytes both ways), and reports RECONNECTING, retrying, while it fails or drops.
package com.evverio.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class OpenVpnEngine implements Runnable {
    public interface Callback {
        void onState(String state, String message);

        void onTraffic(long received, long sent);
    }

    public static long retryDelayMs = 2000;
    private final String host;
    private final int port;
    private final Callback callback;
    private volatile boolean running = true;
    private volatile Socket socket;
    private Thread thread;

    public OpenVpnEngine(String host, int port, Callback callback) {
        this.host = host;
        this.port = port;
        this.callback = callback;
    }

    public void start() {
        thread = new Thread(this, "openvpn-engine");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        running = false;
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        if (thread != null) thread.interrupt();
    }

    @Override
    public void run() {
        long received = 0, sent = 0;
        callback.onState("CONNECTING", "");
        while (running) {
            try (Socket s = new Socket()) {
                socket = s;
                s.connect(new InetSocketAddress(host, port), 3000);
                s.setSoTimeout(1000);
                for (String state : new String[]{"WAIT", "AUTH", "GET_CONFIG", "ASSIGN_IP"})
                    if (running) callback.onState(state, "");
                if (running) callback.onState("CONNECTED", "SUCCESS," + host);
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                byte[] buffer = new byte[4096];
                byte[] ping = "PING\n".getBytes(StandardCharsets.US_ASCII);
                while (running) {
                    try {
                        int n = in.read(buffer);
                        if (n < 0) throw new IOException("server closed the link");
                        received += n;
                    } catch (SocketTimeoutException idle) {
                        out.write(ping);
                        sent += ping.length;
                    }
                    callback.onTraffic(received, sent);
                }
            } catch (IOException e) {
                if (!running) break;
                callback.onState("RECONNECTING", host + ":" + port);
                try {
                    Thread.sleep(retryDelayMs);
                } catch (InterruptedException interrupted) {
                    break;
                }
            }
        }
    }
}
