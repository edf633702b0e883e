package ru.cydazo.babycare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syncserver.SyncServer;

/**
 * The app's start: launches MainActivity as Android does, with the host's Keystore stand-in and
 * the sync server stand-in on loopback, then syncs as the status alarm does. Not a test (its name
 * keeps `mvn test` from running it): `mvn test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        long now = System.currentTimeMillis();
        JSONObject data = new JSONObject()
                .put("codes", new JSONObject().put("demo-code", new JSONArray().put("masha")))
                .put("children", new JSONObject().put("masha", new JSONObject()
                        .put("name", "Маша")
                        .put("entries", new JSONArray()
                                .put(new JSONObject().put("type", "feed").put("atUtc", SyncServer.iso(now - 95 * 60_000L)))
                                .put(new JSONObject().put("type", "pee").put("atUtc", SyncServer.iso(now - 30 * 60_000L))))
                        .put("sleeps", new JSONArray())));
        try (SyncServer server = new SyncServer(data)) {
            AppHost.storage("bc_sync_url", server.url());
            AppHost.storage("bc_current_child", "masha");
            AppHost.storage("bc_status_config", "{\"showCounts\":true}");

            MainActivity app = AppHost.launch().get();
            System.out.println("Bridge up: " + (app.getBridge() != null));
            System.out.println("Loaded URL: " + shadowOf(app.getBridge().getWebView()).getLastLoadedUrl());
            for (String plugin : new String[] {"WidgetBridge", "AudioKeepAlive", "BabySecureStore"}) {
                System.out.println("Plugin " + plugin + ": "
                        + app.getBridge().getPlugin(plugin).getInstance().getClass().getName());
            }

            // As the web layer does: store the sync code, turn the status notification on.
            AppHost.call(app, "1", "BabySecureStore", "set", "{\"key\":\"bc_sync_code\",\"value\":\"demo-code\"}");
            AppHost.call(app, "2", "WidgetBridge", "enableStatus", "{}");
            // As AlarmManager does five minutes later.
            Context ctx = AppHost.context();
            ctx.sendBroadcast(new Intent(ctx, StatusReceiver.class).setAction("ru.cydazo.babycare.STATUS_REFRESH"));
            AppHost.idle();
            AppHost.awaitSync();

            Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(StatusNotification.NOTIF_ID);
            System.out.println("Sync server " + server.url() + " answered " + server.requests.get() + " request(s)");
            System.out.println("Status notification: " + AppHost.title(n) + " | " + AppHost.text(n));
        }
    }
}
