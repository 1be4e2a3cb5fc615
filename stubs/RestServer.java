// Stand-in for the app's REST server, which is not to be had here: a small working replacement on
// the JDK alone. It keeps its users, the registered push tokens and the notification clicks in
// memory and answers each call of restAPI/ under /api/ with {"ActionStatus", "StatusCode"}.
// Start: java stubs/RestServer.java [port]   (port 8089 is what the app's rest_url setting names)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RestServer {
    private static final Pattern JSON_FIELD = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|null)");
    private static final Pattern ESCAPE = Pattern.compile("\\\\(?:u([0-9a-fA-F]{4})|(.))");

    public final Map<String, String> users = Collections.synchronizedMap(new HashMap<>());
    public final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
    /** "token message_id" of each reported notification click. */
    public final List<String> clicks = new CopyOnWriteArrayList<>();
    /** The name of each call received, in order. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public RestServer(int port) throws IOException {
        users.put("demo", "demo123");
        users.put("ahmad", "ahmad123");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new RestServer(port);
        System.out.println("RestServer listening on http://127.0.0.1:" + port + "/api/");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/api/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        calls.add(name);
        Boolean ok = answer(name, body.startsWith("{") ? json(body) : form(body));
        byte[] out = ok == null ? new byte[0] : ("{\"ActionStatus\":\"" + (ok ? "OK" : "Failed")
                + "\",\"StatusCode\":\"" + (ok ? 200 : 400) + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(ok == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /** Carries out one call; null for a call the server does not have. */
    private Boolean answer(String name, Map<String, String> in) {
        switch (name) {
            case "ClientLogin":
                return knows(in.get("Username"), in.get("Password"));
            case "ChangePassword":
                String newPassword = in.get("NewPassword");
                if (!knows(in.get("Username"), in.get("OldPassword")) || newPassword == null || newPassword.isEmpty())
                    return false;
                users.put(in.get("Username"), newPassword);
                return true;
            case "ActivateApplication":
                if (in.get("ClientToken") == null)
                    return false;
                tokens.add(in.get("ClientToken"));
                return true;
            case "RefreshToken":
                if (in.get("ClientTokenNew") == null || !tokens.remove(in.get("ClientTokenOld")))
                    return false;
                tokens.add(in.get("ClientTokenNew"));
                return true;
            case "check-notification":
                if (!tokens.contains(in.get("token")) || in.get("message_id") == null)
                    return false;
                return clicks.add(in.get("token") + " " + in.get("message_id"));
            default:
                return null;
        }
    }

    private boolean knows(String username, String password) {
        return password != null && password.equals(users.get(username));
    }

    private static Map<String, String> json(String body) {
        Map<String, String> fields = new HashMap<>();
        Matcher field = JSON_FIELD.matcher(body);
        while (field.find()) {
            String value = field.group(2);
            fields.put(field.group(1), value == null ? null : ESCAPE.matcher(value).replaceAll(m -> Matcher.quoteReplacement(
                    m.group(1) != null ? String.valueOf((char) Integer.parseInt(m.group(1), 16)) : m.group(2))));
        }
        return fields;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2)
                fields.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
        }
        return fields;
    }
}
