/*
 * Stand-in for a TV box on the phone's Wi-Fi with its TV client (a device that can't be had here).
 * One program with no dependencies, started with `java stubs/TvBox.java --ip ADDRESS ...`; it
 * prints each command it gets.
 *  - TV client, UDP port 2425: the app's packets (version:packetNo:senderName:senderType:command:
 *    payload); answers the phone's online broadcast and connect request, broadcasts its own online
 *    notice when it starts and its offline notice when it ends; install and uninstall change its
 *    app list and are reported back as updatestate messages.
 *  - TV client, HTTP port 9900: /getapplist, /icon/<package>.png and the Mi box /controller.
 *  - The box's network adb, TCP port 5555: CNXN without AUTH, shell: commands (pm list packages,
 *    pm install, monkey/am start of the TV client) and the sync: push of the client package.
 * Options: --ip ADDRESS (required: the box's address, which also picks the broadcast address)
 *          --model NAME (MiBox)  --client absent|1|2|3 (3)  --apps FILE (stubs/tv-data/apps.json)
 * With --client absent only adb answers, until the client is installed and started over adb.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TvBox {
    static final int UDP_PORT = 2425, HTTP_PORT = 9900, ADB_PORT = 5555, CURRENT_VERSION = 3;
    static final int BR_ENTRY = 0x01, BR_EXIT = 0x02, ANSENTRY = 0x03, SENDMSG = 0x20, REQ_CONNECT = 0x30,
            ACPT_CONNECT = 0x31;
    static final String CLIENT_PACKAGE = "com.telnedor.tv";
    static final Pattern OBJECT = Pattern.compile("\\{[^{}]*\\}");
    static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))");

    static InetAddress address;
    static String model = "MiBox";
    static volatile int clientVersion = CURRENT_VERSION; // 0: the TV client is not installed
    static final List<Map<String, String>> apps = new ArrayList<>();
    static byte[] icon;
    static byte[] pushed; // the package last pushed over adb
    static DatagramSocket udp;
    static long packetNo;

    public static void main(String[] args) throws Exception {
        String appsFile = "stubs/tv-data/apps.json";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--ip": address = InetAddress.getByName(args[i + 1]); break;
                case "--model": model = args[i + 1]; break;
                case "--client": clientVersion = args[i + 1].equals("absent") ? 0 : Integer.parseInt(args[i + 1]); break;
                case "--apps": appsFile = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (address == null) {
            throw new IllegalArgumentException("--ip ADDRESS is required");
        }
        Matcher m = OBJECT.matcher(new String(Files.readAllBytes(new File(appsFile).toPath()), StandardCharsets.UTF_8));
        while (m.find()) {
            apps.add(fields(m.group()));
        }
        File iconFile = new File(new File(appsFile).getParentFile(), "icon.png");
        icon = iconFile.exists() ? Files.readAllBytes(iconFile.toPath()) : null;

        ServerSocket adbServer = new ServerSocket();
        adbServer.bind(new InetSocketAddress(address, ADB_PORT));
        log("TV box " + model + " at " + address.getHostAddress() + ", adb on " + ADB_PORT + ", TV client "
                + (clientVersion == 0 ? "absent" : "version " + clientVersion));
        if (clientVersion > 0) {
            startClient();
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> broadcast(BR_EXIT)));
        while (true) {
            Socket socket = adbServer.accept();
            new Thread(() -> serveAdb(socket)).start();
        }
    }

    static synchronized void log(String line) {
        System.out.println(line);
    }

    // ---- TV client ----

    static synchronized void startClient() {
        if (udp == null) {
            try {
                udp = new DatagramSocket(UDP_PORT); // on every address, to get the phone's broadcasts
                udp.setBroadcast(true);
                new Thread(TvBox::receiveUdp).start();
                HttpServer http = HttpServer.create(new InetSocketAddress(address, HTTP_PORT), 0);
                http.createContext("/", TvBox::serveHttp);
                http.start();
            } catch (IOException e) {
                log("TV client could not open its ports: " + e);
            }
        }
        log("TV client started, version " + clientVersion);
        broadcast(BR_ENTRY);
    }

    static void broadcast(int command) {
        try {
            NetworkInterface nif = NetworkInterface.getByInetAddress(address);
            for (InterfaceAddress a : nif == null ? new ArrayList<InterfaceAddress>() : nif.getInterfaceAddresses()) {
                if (a.getAddress().equals(address) && a.getBroadcast() != null && udp != null) {
                    send(command, "", new InetSocketAddress(a.getBroadcast(), UDP_PORT));
                }
            }
        } catch (IOException e) {
            log("broadcast failed: " + e);
        }
    }

    static synchronized void send(int command, String payload, SocketAddress to) throws IOException {
        byte[] data = (clientVersion + ":" + (++packetNo) + ":" + model + ":tv:" + command + ":" + payload)
                .getBytes(StandardCharsets.UTF_8);
        udp.send(new DatagramPacket(data, data.length, to));
    }

    static void receiveUdp() {
        byte[] buffer = new byte[4096];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
                String[] f = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split(":", 6);
                if (f.length < 5 || !f[3].equalsIgnoreCase("mobile")) {
                    continue;
                }
                SocketAddress phone = packet.getSocketAddress();
                switch (Integer.parseInt(f[4]) & 0xff) {
                    case BR_ENTRY: log("phone " + f[2] + " online"); send(ANSENTRY, "", phone); break;
                    case BR_EXIT: log("phone " + f[2] + " offline"); break;
                    case REQ_CONNECT: log("connect from " + f[2]); send(ACPT_CONNECT, "", phone); break;
                    case SENDMSG: command(fields(f.length > 5 ? f[5] : ""), phone); break;
                    default: break;
                }
            } catch (IOException | RuntimeException e) {
                log("UDP: " + e);
            }
        }
    }

    static void command(Map<String, String> cmd, SocketAddress phone) throws IOException {
        String pkg = cmd.get("pkg");
        switch (String.valueOf(cmd.get("command"))) {
            case "keyevent": log("keyevent " + cmd.get("keyCode")); break;
            case "open": log("open " + pkg + " " + cmd.get("content")); break;
            case "pushlive": log("pushlive tagid " + cmd.get("tagid") + " channelnum " + cmd.get("channelnum")); break;
            case "install":
                log("install " + pkg + " version " + cmd.get("vercode") + " from " + cmd.get("content"));
                new Thread(() -> install(cmd, phone)).start();
                break;
            case "uninstall":
                log("uninstall " + pkg);
                synchronized (apps) {
                    apps.removeIf(app -> app.get("pkg").equals(pkg));
                }
                report(pkg, "uninstalled", phone);
                break;
            default: log("command " + cmd); break;
        }
    }

    static void install(Map<String, String> cmd, SocketAddress phone) {
        try {
            report(cmd.get("pkg"), "downloading", phone);
            Thread.sleep(800);
            report(cmd.get("pkg"), "installing", phone);
            Thread.sleep(800);
            Map<String, String> app = new LinkedHashMap<>();
            app.put("name", cmd.get("name"));
            app.put("pkg", cmd.get("pkg"));
            app.put("activityName", "");
            app.put("vercode", cmd.get("vercode") == null ? "1" : cmd.get("vercode"));
            synchronized (apps) {
                apps.removeIf(old -> old.get("pkg").equals(app.get("pkg")));
                apps.add(app);
            }
            report(cmd.get("pkg"), "installed", phone);
        } catch (IOException | InterruptedException e) {
            log("install: " + e);
        }
    }

    static void report(String pkg, String state, SocketAddress phone) throws IOException {
        log("report " + pkg + " " + state);
        send(SENDMSG, "{\"command\":\"updatestate\",\"pkg\":" + quote(pkg) + ",\"appState\":\"" + state + "\"}", phone);
    }

    static void serveHttp(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        byte[] body = null;
        if (path.equals("/getapplist")) {
            StringBuilder json = new StringBuilder("[");
            synchronized (apps) {
                for (Map<String, String> app : apps) {
                    json.append(json.length() > 1 ? "," : "").append("{\"name\":").append(quote(app.get("name")))
                            .append(",\"pkg\":").append(quote(app.get("pkg"))).append(",\"activityName\":")
                            .append(quote(app.get("activityName"))).append(",\"vercode\":").append(app.get("vercode"))
                            .append("}");
                }
            }
            body = json.append("]").toString().getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/controller")) {
            log("controller " + query);
            body = "{\"status\":0}".getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/icon/") && icon != null) {
            body = icon;
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    // ---- flat JSON objects, as the app's Gson writes them ----

    static Map<String, String> fields(String object) {
        Map<String, String> map = new LinkedHashMap<>();
        Matcher m = FIELD.matcher(object);
        while (m.find()) {
            map.put(m.group(1), m.group(2) != null ? unescape(m.group(2)) : m.group(3).equals("null") ? null : m.group(3));
        }
        return map;
    }

    static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char e = s.charAt(++i);
                if (e == 'u') {
                    out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    out.append(e == 'n' ? '\n' : e == 't' ? '\t' : e);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    static String quote(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // ---- the box's adb daemon ----

    static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;

    static void serveAdb(Socket socket) {
        Map<Integer, ByteArrayOutputStream> syncStreams = new HashMap<>();
        int nextId = 1;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] header = new byte[24];
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int command = h.getInt(), arg0 = h.getInt(), arg1 = h.getInt();
                byte[] payload = new byte[h.getInt()];
                in.readFully(payload);
                if (command == CNXN) {
                    // The banner here names only the product model. A real adbd also lists the
                    // product name, the device and its features.
                    adbMessage(out, CNXN, 0x01000000, 4096, ("device::ro.product.model=" + model + ";\0").getBytes());
                } else if (command == OPEN) {
                    int local = nextId++;
                    String service = new String(payload, StandardCharsets.UTF_8).replace("\0", "");
                    // A box on Wi-Fi answers after a moment: adblib's open() misses an OKAY that comes at once,
                    // and fails when the CLSE of a command follows it at once.
                    Thread.sleep(20);
                    adbMessage(out, OKAY, local, arg0, new byte[0]);
                    if (service.startsWith("shell:")) {
                        byte[] output = shell(service.substring(6)).getBytes(StandardCharsets.UTF_8);
                        if (output.length > 0) {
                            adbMessage(out, WRTE, local, arg0, output);
                        }
                        adbMessage(out, CLSE, local, arg0, new byte[0]);
                    } else if (service.equals("sync:")) {
                        syncStreams.put(local, new ByteArrayOutputStream());
                    } else {
                        // Any other service is accepted with OKAY and then closed at once. A real
                        // adbd answers a service it cannot open with CLSE alone.
                        adbMessage(out, CLSE, local, arg0, new byte[0]);
                    }
                } else if (command == WRTE) {
                    adbMessage(out, OKAY, arg1, arg0, new byte[0]);
                    ByteArrayOutputStream sync = syncStreams.get(arg1);
                    if (sync != null) {
                        sync.write(payload);
                        if (sync(sync, out, arg1, arg0)) {
                            syncStreams.remove(arg1);
                        }
                    }
                } else if (command == CLSE) {
                    syncStreams.remove(arg1);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the phone has closed the connection
        }
    }

    static synchronized void adbMessage(OutputStream out, int command, int arg0, int arg1, byte[] payload) throws IOException {
        int check = 0;
        for (byte b : payload) {
            check += b & 0xff;
        }
        ByteBuffer h = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        h.putInt(command).putInt(arg0).putInt(arg1).putInt(payload.length).putInt(check).putInt(~command);
        out.write(h.array());
        out.write(payload);
        out.flush();
    }

    /**
     * Reads the sync requests gathered so far: SEND path,mode, DATA..., DONE (answered OKAY) and
     * QUIT. Returns true when the stream is done.
     */
    static boolean sync(ByteArrayOutputStream gathered, OutputStream out, int local, int remote) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(gathered.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        String path = "";
        while (b.remaining() >= 8) {
            String id = new String(new byte[] {b.get(), b.get(), b.get(), b.get()}, StandardCharsets.US_ASCII);
            int length = b.getInt();
            if (id.equals("DONE")) {
                // The pushed bytes are only kept in memory, and the path is only logged. A real
                // adbd writes them to that path, with the mode given in SEND and the time that
                // DONE carries.
                pushed = file.toByteArray();
                log("adb push " + path + " (" + pushed.length + " bytes)");
                adbMessage(out, WRTE, local, remote, "OKAY\0\0\0\0".getBytes(StandardCharsets.US_ASCII));
                gathered.reset();
                gathered.write(b.array(), b.position(), b.remaining());
                file.reset();
                continue;
            } else if (id.equals("QUIT")) {
                adbMessage(out, CLSE, local, remote, new byte[0]);
                return true;
            } else if (b.remaining() < length) {
                return false; // wait for the rest
            }
            byte[] data = new byte[length];
            b.get(data);
            if (id.equals("SEND")) {
                path = new String(data, StandardCharsets.UTF_8).split(",")[0];
            } else {
                file.write(data);
            }
        }
        return false;
    }

    static String shell(String command) throws InterruptedException {
        log("adb shell " + command);
        Thread.sleep(100); // a command takes a moment
        if (command.startsWith("pm list packages")) {
            // Only the TV client is ever listed, and only while it is installed. A real pm list
            // packages lists every installed package whose name contains the filter.
            return clientVersion > 0 && CLIENT_PACKAGE.contains(command.substring(16).trim())
                    ? "package:" + CLIENT_PACKAGE + "\n" : "";
        } else if (command.startsWith("pm install")) {
            // pm install here ignores its arguments and succeeds once any package has been pushed,
            // which installs the TV client at version 3. The real pm installs the file at the
            // given path and fails when that file is missing or invalid.
            if (pushed == null) {
                return "Failure [INSTALL_FAILED_INVALID_URI]\n";
            }
            clientVersion = CURRENT_VERSION;
            log("TV client installed, version " + clientVersion);
            return "Success\n";
        } else if ((command.startsWith("monkey") || command.startsWith("am start")) && command.contains(CLIENT_PACKAGE)) {
            if (clientVersion == 0) {
                return "** No activities found to run, monkey aborted.\n";
            }
            startClient();
            return "Events injected: 1\n";
        }
        // Every other command gets a not-found line, where a real shell would run it.
        return "/system/bin/sh: " + command + ": not found\n";
    }
}
