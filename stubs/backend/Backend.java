/*
 * Backend replacement: the app's REST server can't be had here, so this small program serves the calls
 * the app makes on 127.0.0.1, from its own in-memory data. Every answer is computed from what was stored.
 * Run alone: see README ("Start the program"); tests start it in-process with Backend.start(0).
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class Backend {

    /** The app's date format. */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    static final Gson GSON = new Gson();

    /** An error answer: a non-2xx status with a JSON body {"error": message}. */
    public static class Fail extends RuntimeException {
        final int status;

        public Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public interface Handler {
        /** Returns a JsonElement, a String (sent as text) or any object Gson writes. */
        Object handle(Req req) throws IOException;
    }

    /** One request: its path placeholders, query and form parameters, JSON body and user. */
    public class Req {
        public final String method;
        public final Map<String, String> path = new HashMap<>();
        public final Map<String, String> query = new LinkedHashMap<>();
        public final JsonObject json;
        public final byte[] body;
        public final String contentType;
        public final String token;
        /** The raw query string, for keys given more than once ("status[]=a&status[]=b"). */
        public final String rawQuery;

        Req(HttpExchange ex, byte[] body) {
            this.method = ex.getRequestMethod();
            this.rawQuery = ex.getRequestURI().getRawQuery();
            this.body = body;
            this.contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            parseParams(ex.getRequestURI().getRawQuery(), query);
            JsonObject parsed = null;
            if (contentType.contains("json") && body.length > 0) {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                parsed = e.isJsonObject() ? e.getAsJsonObject() : null;
            } else if (contentType.contains("x-www-form-urlencoded")) {
                parseParams(new String(body, StandardCharsets.UTF_8), query);
            }
            this.json = parsed == null ? new JsonObject() : parsed;
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            this.token = auth != null && auth.startsWith("Token token=") ? auth.substring(12) : null;
        }

        /** A parameter from the path, the query or form, or the top level of the JSON body. */
        public String param(String name) {
            if (path.containsKey(name)) {
                return path.get(name);
            }
            if (query.containsKey(name)) {
                return query.get(name);
            }
            JsonElement e = json.get(name);
            return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }

        /** The object under a wrapper key of the JSON body ({"user": {...}}), or an empty one. */
        public JsonObject wrapped(String key) {
            JsonElement e = json.get(key);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        /** The user that the token names; 401 without one. */
        public JsonObject user() {
            JsonObject user = token == null ? null : store.sessions.get(token);
            if (user == null) {
                throw new Fail(401, "请先登录");
            }
            return user;
        }
    }

    private static class Route {
        final String method;
        final String[] parts;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.parts = pattern.split("/");
            this.handler = handler;
        }

        boolean matches(String method, String[] path, Map<String, String> params) {
            if (!this.method.equals(method) || path.length != parts.length) {
                return false;
            }
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith(":")) {
                    params.put(parts[i].substring(1), path[i]);
                } else if (!parts[i].equals(path[i])) {
                    return false;
                }
            }
            return true;
        }
    }

    public final Store store = new Store();
    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;

    public Backend() {
        new Accounts(this);
        new Companies(this);
        new Projects(this);
        new Work(this);
        new Checkins(this);
        new Org(this);
        new Chat(this);
    }

    /** Adds a route; the pattern is the path after /oa/, with :placeholders. */
    public void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    /** The base URL the app's API setting points at. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/oa/";
    }

    public static Backend start(int port) throws IOException {
        Backend backend = new Backend();
        backend.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        backend.server.createContext("/", backend::serve);
        backend.server.setExecutor(Executors.newFixedThreadPool(4));
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        Object result;
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath().replaceFirst("^/(oa/)?", "");
            result = dispatch(ex, body, path);
        } catch (Fail f) {
            status = f.status;
            JsonObject error = new JsonObject();
            error.addProperty("error", f.getMessage());
            result = error;
        } catch (RuntimeException e) {
            status = 500;
            JsonObject error = new JsonObject();
            error.addProperty("error", String.valueOf(e));
            result = error;
        }
        byte[] out;
        String type;
        if (result instanceof byte[]) {
            out = (byte[]) result;
            type = "application/octet-stream";
        } else if (result instanceof String) {
            out = ((String) result).getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=utf-8";
        } else {
            out = GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object dispatch(HttpExchange ex, byte[] body, String path) throws IOException {
        String[] parts = path.split("/");
        for (Route route : routes) {
            Map<String, String> params = new HashMap<>();
            if (route.matches(ex.getRequestMethod(), parts, params)) {
                Req req = new Req(ex, body);
                req.path.putAll(params);
                synchronized (store) {
                    return route.handler.handle(req);
                }
            }
        }
        throw new Fail(404, "no route " + ex.getRequestMethod() + " " + path);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        return bytes.toByteArray();
    }

    static void parseParams(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            into.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String now() {
        return new SimpleDateFormat(DATE_FORMAT).format(new Date());
    }

    /** Starts the backend alone: java backend.Backend [port] (default 8088). */
    public static void main(String[] args) throws IOException {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("backend listening at " + backend.baseUrl());
    }
}
