package com.telnedor.mobile;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays a TV on loopback for a test: its UDP packets come from its own address (not the phone's
 * 127.0.0.1), and its HTTP port 9900 answers /getapplist and records the other requests.
 */
public class FakeTv implements AutoCloseable {

    public final String ip;
    private final DatagramSocket udp;
    private HttpServer http;
    public volatile String appList = "[]";
    public final List<String> httpRequests = new CopyOnWriteArrayList<>();

    public FakeTv(String ip) throws IOException {
        this.ip = ip;
        udp = new DatagramSocket(0, InetAddress.getByName(ip));
        udp.setSoTimeout(3000);
    }

    /** Sends one packet to the phone, as a TV of this model and client version. */
    public void send(String version, String model, int command, String payload) throws IOException {
        byte[] data = (version + ":1:" + model + ":tv:" + command + ":" + payload).getBytes(StandardCharsets.UTF_8);
        udp.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 2425));
    }

    /** The payload of the next IPMSG_SENDMSG from the phone, or null when none comes. */
    public String nextCommand() throws IOException {
        return next(0x20);
    }

    /** The payload of the next packet with this command from the phone, or null when none comes. */
    public String next(int command) throws IOException {
        byte[] buffer = new byte[4096];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                String[] fields = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8).split(":", 6);
                if (Integer.parseInt(fields[4]) == command) {
                    return fields.length > 5 ? fields[5] : "";
                }
            }
        } catch (SocketTimeoutException none) {
            return null;
        }
    }

    public FakeTv startHttp() throws IOException {
        http = HttpServer.create(new InetSocketAddress(9900), 0);
        http.createContext("/", exchange -> {
            httpRequests.add(exchange.getRequestURI().toString());
            byte[] body = appList.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        return this;
    }

    @Override
    public void close() {
        udp.close();
        if (http != null) {
            http.stop(0);
        }
    }
}
