/*
 * Fetches the current status for the selected child from a sync server over HTTPS. The parsed JSON
 * goes to WidgetData to be merged into the local snapshot. The access code comes from SecureStore,
 * falling back to a plain preference. The base URL comes from a preference and is checked by
 * secureBaseUrl. fetchAndMerge returns true only after a 200 response and a merge; any failure
 * returns false with no merge.
 */
package ru.cydazo.babycare;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * One-shot HTTPS GET of the current status from the sync server, merged into
 * the local snapshot used by the status notification and widgets.
 */
class StatusSync {
    /** Default sync server; the bc_sync_url preference overrides it. */
    static final String DEFAULT_URL = "https://apps.babycare.example";

    interface CredentialReader { String read() throws Exception; }

    static String readCredential(CredentialReader secure, String legacy) throws Exception {
        // A non-null secure value wins even if it is empty; the legacy value is used only when
        // non-empty. Exceptions from the secure reader propagate.
        final String value = secure.read();
        if (value != null) return value;
        if (legacy != null && !legacy.isEmpty()) return legacy;
        return null;
    }

    static String secureBaseUrl(String value) throws Exception {
        // Null or blank means the default server. Otherwise the trimmed value is parsed and
        // normalized, then rejected unless it is an https URL with a host and no user info, query
        // or fragment.
        final String base = value == null || value.trim().isEmpty() ? DEFAULT_URL : value.trim();
        final URI url = new URI(base).normalize();
        if (url.isOpaque()
                || !"https".equalsIgnoreCase(url.getScheme())
                || url.getHost() == null) {
            throw new IllegalArgumentException("sync status URL must use HTTPS with a host");
        }
        if (url.getRawUserInfo() != null
                || url.getRawQuery() != null
                || url.getRawFragment() != null) {
            throw new IllegalArgumentException(
                    "sync status URL cannot contain credentials, query or fragment");
        }
        if (url.getPort() > 65535) {
            throw new IllegalArgumentException("invalid sync status port");
        }

        String out = url.toASCIIString();
        while (out.endsWith("/")) out = out.substring(0, out.length() - 1);
        return out;
    }

    static boolean fetchAndMerge(Context ctx) {
        HttpURLConnection con = null;
        try {
            final SharedPreferences cap = WidgetData.prefs(ctx);
            final String code = readCredential(
                    () -> SecureStore.get(ctx, "bc_sync_code"),
                    cap.getString("bc_sync_code", null));
            // Without a code no request is made.
            if (code == null || code.isEmpty()) return false;

            final String base = secureBaseUrl(cap.getString("bc_sync_url", null));
            String child = cap.getString("bc_current_child", "default_child");
            if (child == null || child.isEmpty()) child = "default_child";
            // The offset includes daylight saving at the current moment, so UTC+3 gives 180 and
            // UTC−5 gives −300.
            final int timezoneMinutes =
                    TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
            final URL url = new URL(base + "/api/status?childId="
                    + URLEncoder.encode(child, "UTF-8")
                    + "&tz=" + timezoneMinutes);

            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(4_500);
            con.setReadTimeout(4_500);
            // Redirects are not followed; a 3xx response fails the 200 check below and returns
            // false.
            con.setInstanceFollowRedirects(false);
            con.setRequestProperty("Authorization", "Bearer " + code);
            con.setRequestProperty("Accept", "application/json");
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) return false;

            final StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    con.getInputStream(), "UTF-8"));
            // Lines are joined without separators; JSON parsing does not need the newlines.
            for (String line; (line = reader.readLine()) != null; ) body.append(line);
            reader.close();

            WidgetData.mergeServerStatus(ctx, new JSONObject(body.toString()));
            return true;
        } catch (Exception ignored) {
            // Network, auth or parse failure: the local snapshot stays as it is.
            return false;
        } finally {
            if (con != null) con.disconnect();
        }
    }
}
