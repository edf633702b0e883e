/*
 * Runs StatusSync against a local SyncServer holding one child, masha, reachable with family-code,
 * whose data is timed relative to now. startServer shifts the default time zone so the server's
 * count for today takes in every entry of the last hour. stopServer closes the server and restores
 * the zone. One test goes through StatusReceiver's refresh broadcast and checks the merged
 * snapshot, widget and notification; the other calls fetchAndMerge directly to see which codes and
 * URLs lead to a request and a merge.
 */
package ru.cydazo.babycare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syncserver.SyncServer;

/** Job 15: the server sync, against the sync server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class StatusSyncTest {

    private SyncServer server;
    /**
     * The zone in force before startServer; TimeZone's default is JVM-wide, so stopServer must put
     * it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /**
     * minutes counts from now, negative for the past: -50 gives an entry 50 minutes ago.
     */
    private static JSONObject entry(String type, double minutes) throws Exception {
        return new JSONObject().put("type", type).put("atUtc", AppHost.inMinutes(minutes));
    }

    @Before
    public void startServer() throws Exception {
        AndroidKeyStoreProvider.install();
        // The server counts the caller's day: the caller's zone makes it noon, so that the
        // entries of the last hour all fall on today.
        TimeZone.setDefault(new SimpleTimeZone(
                (int) (12 * 3_600_000L - System.currentTimeMillis() % 86_400_000L), "Noon"));
        // Masha's server data: feeds at -50 and -10, a pee at -20, a poop at -5, and a sleep
        // started 4 minutes ago with no end.
        server = new SyncServer(new JSONObject()
                .put("codes", new JSONObject().put("family-code", new JSONArray().put("masha")))
                .put("children", new JSONObject().put("masha", new JSONObject()
                        .put("name", "Маша")
                        .put("entries", new JSONArray().put(entry("feed", -50)).put(entry("feed", -10))
                                .put(entry("pee", -20)).put(entry("poop", -5)))
                        .put("sleeps", new JSONArray().put(new JSONObject()
                                .put("startUtc", AppHost.inMinutes(-4)))))));
        AppHost.storage("bc_sync_url", server.url());
        AppHost.storage("bc_current_child", "masha");
        // The local snapshot starts with another name and zero counts, so any values read back
        // after a sync must come from the server.
        AppHost.storage("bc_widget_snapshot", "{\"babyName\":\"Малыш\",\"feed\":0,\"pee\":0,\"poop\":0}");
    }

    @After
    public void stopServer() {
        server.close();
        TimeZone.setDefault(zone);
    }

    @Test
    public void statusRefreshSyncsServerCountsWithPendingOnTop() throws Exception {
        Context ctx = AppHost.context();
        // The code goes into SecureStore and status is enabled, so the refresh both syncs and
        // redraws the notification.
        SecureStore.put(ctx, "bc_sync_code", "family-code");
        WidgetData.setStatusEnabled(ctx, true);
        int stats = AppHost.placeWidget(StatsWidget.class, R.layout.widget_stats);
        // Two local pending entries. The pee is added on top of the server's one, so the snapshot
        // says 1 but the widget shows 2. The wake is newer than the server's sleep start.
        WidgetData.addPending(ctx, "pee");
        WidgetData.addPending(ctx, "wake");

        ctx.sendBroadcast(new Intent(ctx, StatusReceiver.class).setAction("ru.cydazo.babycare.STATUS_REFRESH"));
        AppHost.idle();
        // awaitSync joins the sync threads, then idles so what they posted reaches the widget and
        // notification.
        AppHost.awaitSync();

        // One sync, one request.
        assertEquals(1, server.requests.get());
        JSONObject snap = new JSONObject(AppHost.storage("bc_widget_snapshot"));
        assertEquals("Маша", snap.getString("babyName"));
        assertEquals(2, snap.getInt("feed"));
        assertEquals(1, snap.getInt("pee"));
        assertEquals(1, snap.getInt("poop"));
        // The server says asleep; the pending wake is newer and stays on top.
        assertFalse(snap.getBoolean("sleeping"));
        assertEquals("Маша · сегодня", AppHost.widgetText(stats, R.id.wt_title));
        assertEquals("2", AppHost.widgetText(stats, R.id.wt_pee));
        Notification n = AppHost.statusNotification();
        // The title follows the newest server feed, 10 minutes ago, not the one at -50.
        assertEquals("Ела 10м назад", AppHost.title(n));
        assertTrue(AppHost.text(n).startsWith("Маша"));
    }

    @Test
    public void syncNeedsCodeAcceptedAnswerAndHttpsUrlWithoutCredentials() throws Exception {
        Context ctx = AppHost.context();
        String before = AppHost.storage("bc_widget_snapshot");
        // No code is stored anywhere, so fetchAndMerge returns false without making a request.
        assertFalse(StatusSync.fetchAndMerge(ctx));
        assertEquals(0, server.requests.get());

        // A wrong code in CapacitorStorage is sent, raising the count to 1, but the refusal leaves
        // the snapshot unchanged.
        AppHost.storage("bc_sync_code", "wrong-code");
        assertFalse(StatusSync.fetchAndMerge(ctx));
        assertEquals(1, server.requests.get());
        assertEquals(before, AppHost.storage("bc_widget_snapshot"));

        // The secure store's code comes before the legacy preference.
        SecureStore.put(ctx, "bc_sync_code", "family-code");
        // With the right code, an http URL and an https URL carrying user:pw are both refused
        // before any request, since the count stays at 1.
        AppHost.storage("bc_sync_url", server.url().replace("https:", "http:"));
        assertFalse(StatusSync.fetchAndMerge(ctx));
        AppHost.storage("bc_sync_url", server.url().replace("https://", "https://user:pw@"));
        assertFalse(StatusSync.fetchAndMerge(ctx));
        assertEquals(1, server.requests.get());

        // A trailing slash is still accepted; the merge then writes the server's 2 feeds into the
        // snapshot.
        AppHost.storage("bc_sync_url", server.url() + "/");
        assertTrue(StatusSync.fetchAndMerge(ctx));
        assertEquals(2, server.requests.get());
        assertEquals(2, new JSONObject(AppHost.storage("bc_widget_snapshot")).getInt("feed"));
    }
}
