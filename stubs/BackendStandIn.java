/*
 * Stand-in for the player's back end, which cannot be had here: the server that hands out serial
 * numbers and auth tokens and commands the players. It is not that server, only a plain one that
 * lets the app's code run: one HTTP server on port 8765 of this machine, its state in memory,
 * printing each request with its body.
 *
 *   java stubs/BackendStandIn.java <files folder>
 *
 * Under /api/IxlanixTv/ it answers the app's calls; GET /files/<path> serves the files folder
 * (zips, images, videos, update apks); POST /commands/<serial> with a JSON object queues it for
 * that player's next Listen. Port 8766 is a proxy port that answers every request with 200 and a
 * short body: with the JVM's http.proxyHost and http.proxyPort pointed at it, the app's internet
 * probe is answered here.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStandIn {
    public static final String URL = "http://localhost:8765/";
    static final AtomicInteger lastSerial = new AtomicInteger();
    /** Auth token of each serial number handed out; "" until it is registered. */
    static final Map<String, String> tokens = new ConcurrentHashMap<>();
    static final Map<String, BlockingQueue<String>> commands = new ConcurrentHashMap<>();
    static File files;

    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "."));
        System.out.println("Back-end stand-in on " + URL + ", files from " + files.getAbsolutePath());
    }

    public static HttpServer start(File filesFolder) throws IOException {
        files = filesFolder;
        HttpServer server = HttpServer.create(new InetSocketAddress(8765), 0);
        server.createContext("/", BackendStandIn::handle);
        // Listen holds its request open, so every request gets a thread of its own.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        answerProxiedRequests(new ServerSocket(8766));
        return server;
    }

    /**
     * The probe asks for http://www.google.com, whose empty path HttpServer turns away, so the
     * proxy port is a plain socket.
     */
    static void answerProxiedRequests(final ServerSocket proxy) {
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = proxy.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    System.out.println("proxied: " + in.readLine());
                    while (!in.readLine().isEmpty()) {
                        // the request's headers
                    }
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 13\r\nConnection: close\r\n\r\n"
                            + "Internet: ok.").getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        System.out.println(exchange.getRequestMethod() + " " + uri + (body.isEmpty() ? "" : " " + body));
        try {
            if (path.startsWith("/files/")) {
                File file = new File(files, path.substring("/files/".length()));
                if (file.isFile()) {
                    reply(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    reply(exchange, 404, "");
                }
            } else if (path.startsWith("/commands/")) {
                queue(path.substring("/commands/".length())).add(body);
                reply(exchange, 200, "");
            } else if (path.startsWith("/api/IxlanixTv/")) {
                api(exchange, path.substring("/api/IxlanixTv/".length()), body);
            } else {
                reply(exchange, 404, "");
            }
        } catch (InterruptedException e) {
            reply(exchange, 500, "");
        }
    }

    static void api(HttpExchange exchange, String method, String body) throws IOException, InterruptedException {
        String serial = field(body, "SerialNumber");
        boolean authorized = serial != null && !tokens.getOrDefault(serial, "").isEmpty()
                && tokens.get(serial).equals(field(body, "AuthToken"));
        switch (method) {
            case "GetSerialNumber":
                String newSerial = String.format("SN%06d", lastSerial.incrementAndGet());
                tokens.put(newSerial, "");
                reply(exchange, 200, quote(newSerial));
                break;
            case "RegisterLocation2":
                String email = field(body, "UserEmail");
                if (email == null || email.isEmpty()) {
                    reply(exchange, 200, "{\"errorMessage\": \"An e-mail address is needed.\"}");
                } else if (serial == null || !tokens.containsKey(serial)) {
                    reply(exchange, 200, "{\"errorMessage\": \"Unknown serial number.\"}");
                } else {
                    String token = UUID.randomUUID().toString();
                    tokens.put(serial, token);
                    reply(exchange, 200, "{\"authToken\": " + quote(token) + "}");
                }
                break;
            case "GetAuthToken":
                String token = tokens.getOrDefault(body.replace("\"", ""), "");
                reply(exchange, token.isEmpty() ? 412 : 200, token.isEmpty() ? "" : quote(token));
                break;
            case "Init":
            case "StopListen":
                reply(exchange, authorized ? 200 : 412, "");
                break;
            case "Listen":
                String command = authorized ? queue(serial).poll(60, TimeUnit.SECONDS) : null;
                reply(exchange, !authorized ? 412 : command == null ? 200 : 202, command == null ? "{}" : command);
                break;
            case "SetDeviceInfo":
            case "SetDeviceInfo2":
                reply(exchange, 200, "");
                break;
            case "GetSoftwareKey":
            case "GetSoftwareKeyName":
                // A software key is a licence: this stand-in never hands one out.
                reply(exchange, 412, "");
                break;
            case "GetDummyFileUrls":
                StringBuilder urls = new StringBuilder();
                File[] list = files.listFiles(File::isFile);
                for (File file : list == null ? new File[0] : list) {
                    urls.append(urls.length() == 0 ? "" : ",").append(quote(URL + "files/" + file.getName()));
                }
                reply(exchange, 200, "[" + urls + "]");
                break;
            default:
                reply(exchange, 404, "");
        }
    }

    static BlockingQueue<String> queue(String serial) {
        return commands.computeIfAbsent(serial, s -> new LinkedBlockingQueue<>());
    }

    /** The string value of a top-level key of a flat JSON object, or null. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static String quote(String text) {
        return "\"" + text + "\"";
    }

    static void reply(HttpExchange exchange, int code, String body) throws IOException {
        reply(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
