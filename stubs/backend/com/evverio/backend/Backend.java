// Stand-in for the app's backend (settings source, server API, git failover files, location API,
// analytics/report, feedback and reminder endpoints) and for the VPN server's TCP side. It is no part
// of the app: the build compiles it for the launcher and the tests only. It serves HTTPS on loopback
// with the certificate in backend.p12 and computes each answer from the request and servers.txt.
package com.evverio.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import codec.ByteEncoder;

public class Backend implements AutoCloseable {
    public static final File DIR = new File(System.getProperty("backend.dir", "stubs/backend"));
    public static final String SERVER_KEY = "servers";

    public final List<String> posts = Collections.synchronizedList(new ArrayList<>());
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public volatile boolean apiDown, gitDown;
    public volatile String countryCode = "DE";
    public volatile int sshPort = 22;
    private final HttpsServer server;
    private final ServerSocket vpnServer;
    private final List<Socket> vpnClients = Collections.synchronizedList(new ArrayList<>());

    public Backend() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context(true)));
        server.createContext("/", this::handle);
        server.start();
        vpnServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!vpnServer.isClosed()) {
                try {
                    vpnClients.add(vpnServer.accept());
                } catch (IOException e) {
                    return;
                }
            }
        }, "vpn-server");
        accept.setDaemon(true);
        accept.start();
    }

    /** The host and port the settings name, and the VPN server's port. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public int vpnPort() {
        return vpnServer.getLocalPort();
    }

    /** Drops every VPN link and refuses new ones, as a server that stops answering. */
    public void stopVpnServer() throws IOException {
        vpnServer.close();
        synchronized (vpnClients) {
            for (Socket s : vpnClients) s.close();
        }
    }

    private static SSLContext context(boolean server) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(new File(DIR, "backend.p12").toPath())) {
            store.load(in, "backend".toCharArray());
        }
        SSLContext context = SSLContext.getInstance("TLS");
        if (server) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, "backend".toCharArray());
            context.init(kmf.getKeyManagers(), null, null);
        } else {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(store);
            context.init(null, tmf.getTrustManagers(), null);
        }
        return context;
    }

    /** Makes this JVM's HTTPS connections trust the stand-in's certificate. */
    public static void trust() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(context(false).getSocketFactory());
    }

    /** The settings file with the stand-in's address filled in, for the remote-config stand-in. */
    public File writeSettings(File template, File out) throws IOException {
        Files.write(out.toPath(), fill(new String(Files.readAllBytes(template.toPath()), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        return out;
    }

    private String fill(String text) {
        return text.replace("${backend}", host()).replace("${vpnPort}", String.valueOf(vpnPort())).replace("${sshPort}", String.valueOf(sshPort));
    }

    /** The servers of a protocol ("P5"), or all of them for an unknown one. */
    public List<String> servers(String proto) throws IOException {
        List<String> all = new ArrayList<>(), matching = new ArrayList<>();
        for (String line : Files.readAllLines(new File(DIR, "servers.txt").toPath())) {
            if (line.trim().isEmpty()) continue;
            all.add(fill(line.trim()));
            if (line.startsWith(proto + " ")) matching.add(fill(line.trim()));
        }
        return matching.isEmpty() ? all : matching;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        byte[] body = readAll(exchange.getRequestBody());
        int status = 200;
        String type = "application/json";
        byte[] answer;
        if (path.startsWith("/git/")) {
            String name = path.substring(5);
            if (gitDown) {
                status = 503;
                answer = new byte[0];
            } else if (name.equals("VoltUltraNotification")) {
                answer = ("{\"defaultTitle\":\"We miss you\",\"defaultMessage\":\"Connect again to stay safe.\",\"intentUrl\":\"\"}").getBytes(StandardCharsets.UTF_8);
            } else if (name.equals("ic_launcher.png")) {
                type = "image/png";
                answer = Files.readAllBytes(new File(DIR, "../../src/main/res/drawable/icon.png").toPath());
            } else {
                answer = ("{\"" + SERVER_KEY + "\":\"" + String.join(",", servers(name.replace(".json", ""))) + "\"}").getBytes(StandardCharsets.UTF_8);
            }
        } else if (path.equals("/location")) {
            answer = ("{\"countryCode\":\"" + countryCode + "\",\"city\":\"Loopback\",\"isp\":\"Local ISP\",\"query\":\""
                    + exchange.getRemoteAddress().getAddress().getHostAddress() + "\"}").getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/analytics")) {
            String form = new String(body, StandardCharsets.UTF_8);
            posts.add(new String(ByteEncoder.decode(URLDecoder.decode(form.substring(form.indexOf('=') + 1), "UTF-8")), StandardCharsets.UTF_8));
            answer = "ok".getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/feedback") || path.startsWith("/privacy") || path.startsWith("/install")) {
            answer = "ok".getBytes(StandardCharsets.UTF_8);
        } else if (apiDown) {
            status = 503;
            answer = new byte[0];
        } else {
            // The server API: the protocol is the fourth query parameter, its number after "P".
            String[] params = query == null ? new String[0] : query.split("&");
            String proto = params.length > 3 ? "P" + params[3].substring(params[3].indexOf('=') + 1) : "";
            type = "text/plain";
            answer = ByteEncoder.encode((servers(proto).get(0) + " END").getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    @Override
    public void close() throws IOException {
        server.stop(0);
        stopVpnServer();
    }
}
