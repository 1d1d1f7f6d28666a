/*
 * Stand-in for the web servers the app fetches from (they can't be reached from here). One
 * program with no dependencies: `java stubs/WebServer.java DATA_FOLDER [PORT]`, on 127.0.0.1
 * port 80 by default; the repo's hosts file points the app's host names here.
 *  - /app/list.php             the store list: DATA_FOLDER/store.json
 *  - /live/apilist.php         the live channel list: DATA_FOLDER/live.json
 *  - POST /app/check.php       applist (package -> version code), userid, deviceid, app: answers the
 *                              store entries whose package is in applist with a higher vercode
 *  - /peer/fetchbyipopen/      the Mi device directory: CALLBACK({"data":DATA_FOLDER/midevices.json,"status":0})
 *  - any other path            the file at that path under DATA_FOLDER (data/phonever.json, icons)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebServer {
    static final Pattern OBJECT = Pattern.compile("\\{[^{}]*\\}");
    static final Pattern FIELD = Pattern.compile("\"([^\"]+)\"\\s*:\\s*\"?([^\",}]*)");
    static File data;

    public static void main(String[] args) throws IOException {
        data = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", WebServer::serve);
        server.start();
        System.out.println("web stand-in on 127.0.0.1:" + port + ", data from " + data);
    }

    static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        byte[] reply;
        if (path.endsWith("/list.php")) {
            reply = read("store.json");
        } else if (path.endsWith("/apilist.php")) {
            reply = read("live.json");
        } else if (path.endsWith("/check.php")) {
            String post = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = check(form(post)).getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/peer/fetchbyipopen")) {
            String devices = new String(read("midevices.json"), StandardCharsets.UTF_8).trim();
            reply = (query.getOrDefault("callback", "callback") + "({\"data\":" + devices + ",\"status\":0})")
                    .getBytes(StandardCharsets.UTF_8);
        } else {
            reply = path.contains("..") ? null : read(path);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> "
                + (reply == null ? 404 : 200));
        exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
        if (reply != null) {
            exchange.getResponseBody().write(reply);
        }
        exchange.close();
    }

    static byte[] read(String name) throws IOException {
        File file = new File(data, name);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    /** The store entries whose package the post lists with a lower version code. */
    static String check(Map<String, String> post) throws IOException {
        System.out.println("check.php userid=" + post.get("userid") + " deviceid=" + post.get("deviceid")
                + " app=" + post.get("app") + " applist=" + post.get("applist"));
        Map<String, String> installed = fields(post.getOrDefault("applist", ""));
        StringBuilder answer = new StringBuilder("[");
        Matcher entries = OBJECT.matcher(new String(read("store.json"), StandardCharsets.UTF_8));
        while (entries.find()) {
            Map<String, String> entry = fields(entries.group());
            String have = installed.get(entry.get("pkg"));
            if (have != null && Integer.parseInt(entry.get("vercode").trim()) > Integer.parseInt(have.trim())) {
                answer.append(answer.length() > 1 ? "," : "").append(entries.group());
            }
        }
        return answer.append("]").toString();
    }

    static Map<String, String> fields(String object) {
        Map<String, String> map = new HashMap<>();
        Matcher m = FIELD.matcher(object);
        while (m.find()) {
            map.put(m.group(1), m.group(2));
        }
        return map;
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> map = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }
}
