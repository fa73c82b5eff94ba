/*
 * A replacement for the campus server, written for this project (not the product's server).
 * HTTP side: a JDK HttpServer on 127.0.0.1 that collects each request's parameters (query string
 * and form or JSON body) and its signpost "Authorization: OAuth ..." fields, lets CampusState
 * compute the answer, and writes the JSON envelope with HTTP 200.
 */
package campusstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CampusServer {

    /** System property naming the seed data file; default is relative to the working dir. */
    public static final String DATA_PROPERTY = "campusstub.data";
    public static final String DEFAULT_DATA = "stubs/campus-data.json";

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Pattern OAUTH_FIELD = Pattern.compile("([A-Za-z_]+)\\s*=\\s*\"([^\"]*)\"");

    private final HttpServer server;
    private final CampusState state;
    private volatile boolean offline;
    private final Map<String, String> answerStatus = new ConcurrentHashMap<>();

    private CampusServer(HttpServer server, CampusState state) {
        this.server = server;
        this.state = state;
    }

    /** Starts a server with fresh state read from the data file (port 0 picks a free port). */
    public static CampusServer start(int port) throws IOException {
        CampusState state = CampusState.load(Paths.get(System.getProperty(DATA_PROPERTY, DEFAULT_DATA)));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        final CampusServer campus = new CampusServer(http, state);
        http.createContext("/", campus::handle);
        http.start();
        return campus;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** While offline, requests are dropped unanswered, as when the network is lost (state kept). */
    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    /**
     * A fault between the app and the campus server (a gateway or a missing route): requests to
     * this path are answered with only this status, none when it is ""; null answers them again.
     */
    public void setAnswerStatus(String path, String status) {
        if (status == null) {
            answerStatus.remove(path);
        } else {
            answerStatus.put(path, status);
        }
    }

    /** A change the campus staff make on their side: a notice's display limit ("yyyy-MM-dd HH:mm:ss"). */
    public void setNoticeDisplayLimit(int noticeId, String limitDate) {
        state.setNoticeDisplayLimit(noticeId, limitDate);
    }

    /** A change the campus staff make on their side: a notice category is deleted. */
    public void removeNoticeCategory(int code) {
        state.removeNoticeCategory(code);
    }

    public static void main(String[] args) throws Exception {
        CampusServer campus = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("Campus stub server listening on http://127.0.0.1:" + campus.getPort());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        if (offline) {
            ex.close();
            return;
        }
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        // a path set by setAnswerStatus is answered before the request reaches the campus state
        String status = answerStatus.get(path);
        JsonObject envelope;
        if (status != null) {
            envelope = new JsonObject();
            if (!status.isEmpty()) {
                envelope.addProperty("status", status);
            }
        } else {
            try {
                Map<String, String> params = new HashMap<>();
                parseForm(ex.getRequestURI().getRawQuery(), params);
                String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.contains("json") && !body.trim().isEmpty()) {
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                        params.put(e.getKey(), e.getValue().isJsonNull() ? "" : e.getValue().getAsString());
                    }
                } else {
                    parseForm(body, params);
                }
                Map<String, String> oauth = parseOAuth(ex.getRequestHeaders().getFirst("Authorization"));
                if (oauth.isEmpty()) {
                    // no header: signpost's query-string strategy puts the fields among the parameters
                    for (Map.Entry<String, String> e : params.entrySet()) {
                        if (e.getKey().startsWith("oauth_")) {
                            oauth.put(e.getKey(), e.getValue());
                        }
                    }
                }
                envelope = state.dispatch(method, path, params, oauth);
            } catch (Exception e) {
                e.printStackTrace();
                envelope = CampusState.error("C0000-99", "サーバーエラー: " + e);
            }
            if (!"200".equals(envelope.get("status").getAsString())) {
                System.err.println("[campusstub] " + method + " " + path + " -> " + envelope.get("status").getAsString()
                        + " " + envelope.getAsJsonObject("error").get("code").getAsString());
            }
        }
        byte[] out = GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> parseOAuth(String header) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (header != null && header.trim().startsWith("OAuth")) {
            Matcher m = OAUTH_FIELD.matcher(header);
            while (m.find()) {
                fields.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
            }
        }
        return fields;
    }

    private static void parseForm(String raw, Map<String, String> into) throws IOException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }
}
