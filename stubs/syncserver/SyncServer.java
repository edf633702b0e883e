/*
 * Stand-in for the app's sync server, which can't be had here: an HTTPS server on loopback that
 * answers GET /api/status?childId=...&tz=... for the Bearer sync codes it knows, computed from
 * the entries it keeps for each child. Its key and self-signed localhost certificate come from
 * the key store at javax.net.ssl.trustStore (made by build-resources.sh), the same file the run
 * trusts. An unknown code gets 401, a child outside the code's family 404.
 *
 * Data, given at start (the shape of a data file):
 * {"codes": {"CODE": ["childId"]},
 *  "children": {"childId": {"name": "...",
 *     "entries": [{"type": "feed|pee|poop|tantrum", "atUtc": "2026-12-17T08:00:00.000Z"}],
 *     "sleeps": [{"startUtc": "...", "endUtc": "..."}]}}}   (no endUtc: still asleep)
 */
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SyncServer implements AutoCloseable {

    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    private final JSONObject data;
    private final HttpsServer server;
    /** Requests received, answered or not. */
    public final AtomicInteger requests = new AtomicInteger();

    public SyncServer(JSONObject data) throws Exception {
        this.data = data;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/status", this::status);
        server.start();
    }

    /** The base URL the app's bc_sync_url preference points at. */
    public String url() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void status(HttpExchange ex) throws java.io.IOException {
        requests.incrementAndGet();
        int code;
        String body = "";
        try {
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            JSONArray family = auth == null || !auth.startsWith("Bearer ") ? null
                    : data.getJSONObject("codes").optJSONArray(auth.substring(7));
            String childId = query.get("childId");
            if (!"GET".equals(ex.getRequestMethod())) {
                code = 405;
            } else if (family == null) {
                code = 401;
            } else if (!contains(family, childId)) {
                code = 404;
            } else {
                body = status(data.getJSONObject("children").getJSONObject(childId),
                        Integer.parseInt(query.getOrDefault("tz", "0")), System.currentTimeMillis())
                        .toString();
                code = 200;
            }
        } catch (Exception e) {
            code = 400;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Today's status of one child, "today" being the caller's day at tzMinutes east of UTC. */
    static JSONObject status(JSONObject child, int tzMinutes, long now) throws Exception {
        long offset = tzMinutes * 60_000L;
        long dayStart = Math.floorDiv(now + offset, DAY_MS) * DAY_MS - offset;
        JSONObject out = new JSONObject();
        out.put("babyName", child.optString("name", ""));
        Map<String, Integer> counts = new HashMap<>();
        long lastFeed = -1;
        JSONArray entries = child.optJSONArray("entries");
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject e = entries.getJSONObject(i);
            long at = millis(e.getString("atUtc"));
            if (at > now) continue;
            String type = e.getString("type");
            if (at >= dayStart) counts.merge(type, 1, Integer::sum);
            if ("feed".equals(type)) lastFeed = Math.max(lastFeed, at);
        }
        for (String type : new String[] {"feed", "pee", "poop", "tantrum"}) {
            out.put(type, counts.getOrDefault(type, 0));
        }
        out.put("lastFeedAtUtc", lastFeed < 0 ? "" : iso(lastFeed));
        long sleptMs = 0;
        String sleepingSince = "";
        JSONArray sleeps = child.optJSONArray("sleeps");
        for (int i = 0; sleeps != null && i < sleeps.length(); i++) {
            JSONObject s = sleeps.getJSONObject(i);
            long start = millis(s.getString("startUtc"));
            String endUtc = s.optString("endUtc", "");
            long end = endUtc.isEmpty() ? now : Math.min(now, millis(endUtc));
            if (endUtc.isEmpty() && start <= now) sleepingSince = iso(start);
            sleptMs += Math.max(0, end - Math.max(start, dayStart));
        }
        out.put("sleepTodayMin", (int) (sleptMs / 60_000L));
        out.put("sleeping", !sleepingSince.isEmpty());
        out.put("sleepingSinceUtc", sleepingSince);
        return out;
    }

    private static boolean contains(JSONArray family, String childId) {
        for (int i = 0; i < family.length(); i++) {
            if (family.optString(i).equals(childId)) return true;
        }
        return false;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    public static String iso(long millis) {
        return format().format(millis);
    }

    static long millis(String iso) throws Exception {
        return format().parse(iso).getTime();
    }
}
