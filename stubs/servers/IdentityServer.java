// Stand-in for the identity SDK's backend (the data center's base URL, set by the ixrerex.backend.* settings):
// a small HTTPS server on 127.0.0.1 with the build's test certificate. Every call must carry one of the
// tokens it was given ("Authorization: Bearer ..."); others are refused with 401. It serves the
// digital-identity web content, the third-party verification page (which ends in the ixrerex-di-redirect
// deep link), the verification outcome, the liveness vendor's token (at the base URL itself) and uploads.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public final class IdentityServer implements AutoCloseable {
    /** How long a digital-identity session may take before its outcome is EXPIRED. */
    private final long sessionMillis = Long.getLong("stub.identity.sessionMillis", 10 * 60_000L);
    private final Set<String> tokens;
    private final HttpsServer server;
    /** Digital-identity sessions by token: sub-type, start time and the third party's verdict. */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Uploaded files by part name. */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** Every request line asked for, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private static final class Session {
        final String subType;
        final long started = System.currentTimeMillis();
        String verdict;

        Session(String subType) {
            this.subType = subType;
        }
    }

    public IdentityServer(Set<String> tokens) throws Exception {
        this.tokens = tokens;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.identity.port", 0)), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(PriceServer.tls()));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to give the SDK (the certificate names localhost). */
    public String baseUrl() {
        return "https://localhost:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path);
        int status = 200;
        String type = "application/json";
        String body;
        try {
            if (path.equals("/third-party/verify")) {
                verify(exchange);
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = new JSONObject(text.isEmpty() ? "{}" : text);
            if (token == null || !tokens.contains(token)) {
                status = 401;
                body = new JSONObject().put("error", "invalid token").toString();
            } else if (path.equals("/digital-identity/web-content")) {
                body = webContent(token, request);
            } else if (path.equals("/digital-identity/outcome")) {
                body = new JSONObject().put("outcome", outcome(token)).toString();
            } else if (path.equals("/")) {
                body = new JSONObject().put("token", UUID.randomUUID().toString())
                        .put("expiresAt", System.currentTimeMillis() + sessionMillis).toString();
            } else if (path.equals("/upload")) {
                body = upload(request);
            } else {
                status = 404;
                body = new JSONObject().put("error", "not found").toString();
            }
        } catch (JSONException e) {
            status = 400;
            body = "{\"error\":\"bad request\"}";
        }
        send(exchange, status, type, body);
    }

    private String webContent(String token, JSONObject request) throws JSONException {
        String subType = request.getString("subType");
        String locale = request.optString("locale", "en-US");
        boolean dark = request.optBoolean("darkMode");
        sessions.put(token, new Session(subType));
        String html = "<!DOCTYPE html><html lang=\"" + locale + "\"><body style=\"background:" + (dark ? "#000;color:#fff" : "#fff;color:#000")
                + "\"><h1>Share your " + subType.toUpperCase() + "</h1><form method=\"get\"><button>Continue</button></form></body></html>";
        return new JSONObject().put("requestUrl", baseUrl() + "third-party/verify").put("html", html).toString();
    }

    /** The third party's page: it checks the session's token and sub-type, then redirects to the deep link. */
    private void verify(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        Session session = sessions.get(query.getOrDefault("jwt", ""));
        if (session == null) {
            send(exchange, 403, "text/plain", "unknown session");
            return;
        }
        session.verdict = session.subType.equalsIgnoreCase(query.get("di-subtype")) ? "SUCCESS" : "THIRD_PARTY_VERIFICATION_ERROR";
        exchange.getResponseHeaders().set("Location", "ixrerex://ixrerex-di-redirect/done");
        send(exchange, 302, "text/plain", session.verdict);
    }

    private String outcome(String token) {
        Session session = sessions.remove(token);
        if (session == null) {
            return "SERVICE_ERROR";
        }
        if (System.currentTimeMillis() - session.started > sessionMillis) {
            return "EXPIRED";
        }
        return session.verdict == null ? "USER_CANCELLATION" : session.verdict;
    }

    private String upload(JSONObject request) throws JSONException, IOException {
        byte[] data = Base64.getDecoder().decode(request.getString("data"));
        String part = request.getString("part");
        uploads.put(part, data);
        StringBuilder hex = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format("%02x", b));
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        return new JSONObject().put("part", part).put("size", data.length).put("sha256", hex).toString();
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
