/*
 * Checks how StatusNotification turns the widget snapshot and status config in CapacitorStorage
 * into the notification's title, text and buttons. It also checks how the buttons and broadcasts
 * to StatusReceiver change that state. The show helper writes both strings and posts directly, so
 * each case depends only on what it stores. The broadcast helper sends an intent and waits for the
 * loopers and any sync threads. Half-minute offsets from AppHost.inMinutes keep minute counts
 * clear of rounding edges while a test runs.
 */
package ru.cydazo.babycare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StatusTest {

    private static Context ctx() {
        return AppHost.context();
    }

    /**
     * The action titles in order, so tests can check which buttons appear and in what order.
     */
    private static List<String> buttons(Notification n) {
        List<String> out = new ArrayList<>();
        for (Notification.Action a : n.actions) out.add(a.title.toString());
        return out;
    }

    /**
     * Stores snapshot and config, shows the notification, and reads back what was posted under
     * NOTIF_ID.
     */
    private static Notification show(String snapshot, String config) {
        AppHost.storage("bc_widget_snapshot", snapshot);
        AppHost.storage("bc_status_config", config);
        StatusNotification.show(ctx());
        return AppHost.statusNotification();
    }

    @Test
    public void awakeNotificationShowsLastFeedForecastCountsAndThreeButtons() {
        // 40.5 minutes back, so the title still reads 40 minutes if a few seconds pass before show
        // runs.
        String fed = AppHost.inMinutes(-40.5);
        // A version 3 forecast anchored to this feed, with its usual window opening in 62.5
        // minutes, shown as 1 hour. The counts give feed 2 and pee 1, and the missing poop count
        // shows as 0.
        Notification n = show("{\"babyName\":\"Маша\",\"feed\":2,\"pee\":1,\"lastFeedAtUtc\":\"" + fed
                + "\",\"forecastVersion\":3,\"nextFeedAnchorAtUtc\":\"" + fed
                + "\",\"nextFeedUsualWindowStartUtc\":\"" + AppHost.inMinutes(62.5)
                + "\",\"nextFeedUsualWindowEndUtc\":\"" + AppHost.inMinutes(120)
                + "\",\"nextFeedValidUntilUtc\":\"" + AppHost.inMinutes(180) + "\"}",
                "{\"showNextFeed\":true,\"showCounts\":true}");
        assertEquals("Ела 40м назад", AppHost.title(n));
        assertEquals("Маша · обычное окно через 1ч · 🍼 2  💧 1  💩 0", AppHost.text(n));
        // These three appear with no btn settings; the poop button shows up once another is turned
        // off, as the next test checks.
        assertEquals(List.of("Уснула", "Кушает", "Писает"), buttons(n));
        // Ongoing, so it stays in place like a status line.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void asleepNotificationShowsSleepTimeNoForecastAndChosenButtons() {
        // 65.5 minutes asleep reads as 1h 5m. With no babyName the text falls back to Малыш, and
        // no forecast is shown even though showNextFeed is on.
        Notification n = show("{\"sleeping\":true,\"sleepingSinceUtc\":\"" + AppHost.inMinutes(-65.5)
                + "\",\"nextFeedAtUtc\":\"" + AppHost.inMinutes(30) + "\"}",
                "{\"showNextFeed\":true,\"btnPee\":false}");
        assertEquals("Спит 1ч 5м", AppHost.title(n));
        assertEquals("Малыш · Ещё не ела", AppHost.text(n));
        // btnPee false brings in poop, and while asleep the first button is wake instead of sleep.
        assertEquals(List.of("Проснулась", "Кушает", "Какает"), buttons(n));

        // Sleep and feed buttons off leave pee and poop. showNextFeed false hides the forecast, so
        // the text is the name alone and the title reports no feed yet.
        n = show("{\"babyName\":\"Маша\",\"nextFeedAtUtc\":\"" + AppHost.inMinutes(30) + "\"}",
                "{\"showNextFeed\":false,\"btnSleep\":false,\"btnFeed\":false}");
        assertEquals("Ещё не ела", AppHost.title(n));
        assertEquals("Маша", AppHost.text(n));
        assertEquals(List.of("Писает", "Какает"), buttons(n));
    }

    /** The forecast line for a feed 30 minutes ago and the given forecast fields. */
    private static String forecast(String fields) {
        // The feed is 30 minutes back, and FED in fields becomes this same string, so an anchor
        // written as FED matches the last feed exactly.
        String fed = AppHost.inMinutes(-30);
        String text = AppHost.text(show("{\"babyName\":\"Маша\",\"lastFeedAtUtc\":\"" + fed + "\"," + fields
                .replace("FED", fed) + "}", "{\"showNextFeed\":true}"));
        // Strips the name and separator; a text equal to the name alone means no forecast line and
        // is returned as empty.
        return text.equals("Маша") ? "" : text.substring("Маша · ".length());
    }

    @Test
    public void forecastPhasesFollowWindowValidityEpisodeAndVersion() {
        String usual = "\"forecastVersion\":3,\"nextFeedAnchorAtUtc\":\"FED\",\"nextFeedUsualWindowStartUtc\":\"%s\","
                + "\"nextFeedUsualWindowEndUtc\":\"%s\",\"nextFeedValidUntilUtc\":\"%s\"";
        // A window that opened 5 minutes ago, ends in 20 and stays valid for 60: now is inside the
        // usual window.
        String in = AppHost.inMinutes(-5), end = AppHost.inMinutes(20), valid = AppHost.inMinutes(60);
        assertEquals("сейчас привычное окно кормления", forecast(String.format(usual, in, end, valid)));
        // The same window ending a minute ago: past the usual interval.
        assertEquals("интервал дольше обычного", forecast(String.format(usual, in, AppHost.inMinutes(-1), valid)));
        // An expired forecast, or one anchored to another feed, shows nothing.
        assertEquals("", forecast(String.format(usual, in, end, AppHost.inMinutes(-1))));
        // An anchor an hour back no longer matches the feed 30 minutes ago.
        assertEquals("", forecast(String.format(usual, in, end, valid).replace("FED", AppHost.inMinutes(-60))));
        // Forecasts before version 3 use the global window.
        assertEquals("сейчас обычное окно кормления", forecast("\"forecastVersion\":2,\"nextFeedAnchorAtUtc\":\"FED\","
                + "\"nextFeedWindowStartUtc\":\"" + in + "\",\"nextFeedWindowEndUtc\":\"" + end + "\""));
        // Without an anchor, the plain next-feed time.
        assertEquals("ориентир через 25м", forecast("\"nextFeedAtUtc\":\"" + AppHost.inMinutes(26.5) + "\""));
        // A plain next-feed time already past reads as the usual time having gone by.
        assertEquals("обычное время уже прошло", forecast("\"nextFeedAtUtc\":\"" + AppHost.inMinutes(-3) + "\""));
    }

    @Test
    public void notificationButtonsQueueEntryFlipSleepAndRedraw() throws Exception {
        // The widget is placed first so the feed button's entry can be seen raising wt_feed from 1
        // to 2.
        int stats = AppHost.placeWidget(StatsWidget.class, R.layout.widget_stats);
        Notification n = show("{\"babyName\":\"Маша\",\"feed\":1}", "{}");

        // send fires the button's PendingIntent; idling delivers it, and the receiver flips
        // sleeping, shows a toast and reposts the notification.
        n.actions[0].actionIntent.send(); // Уснула
        AppHost.idle();
        assertTrue(new JSONObject(AppHost.storage("bc_widget_snapshot")).getBoolean("sleeping"));
        assertEquals("Записано: уснула", ShadowToast.getTextOfLatestToast());
        // Read again because the reposted notification has new actions; the first is now the wake
        // button.
        n = AppHost.statusNotification();
        assertEquals(List.of("Проснулась", "Кушает", "Писает"), buttons(n));

        n.actions[1].actionIntent.send(); // Кушает
        AppHost.idle();
        assertEquals("Записано: покушала", ShadowToast.getTextOfLatestToast());
        // After the feed the text says fed just now, and the widget's feed count went from 1 to 2.
        assertEquals("Маша · Ела только что", AppHost.text(AppHost.statusNotification()));
        assertEquals("2", AppHost.widgetText(stats, R.id.wt_feed));

        // Waking moves the last-feed line back into the title, as in the awake layout.
        AppHost.statusNotification().actions[0].actionIntent.send(); // Проснулась
        AppHost.idle();
        assertEquals("Записано: проснулась", ShadowToast.getTextOfLatestToast());
        assertEquals("Ела только что", AppHost.title(AppHost.statusNotification()));
        // Each press also queued one pending entry, kept in press order: sleep, feed, wake.
        JSONArray pending = new JSONArray(AppHost.storage("bc_widget_pending"));
        assertEquals(3, pending.length());
        assertEquals("sleep", pending.getJSONObject(0).getString("type"));
        assertEquals("feed", pending.getJSONObject(1).getString("type"));
        assertEquals("wake", pending.getJSONObject(2).getString("type"));
    }

    /**
     * Also waits for sync threads a refresh may start; with none running, awaitSync only idles.
     */
    private static void broadcast(Intent intent) throws InterruptedException {
        ctx().sendBroadcast(intent);
        AppHost.idle();
        AppHost.awaitSync();
    }

    @Test
    public void statusRefreshRedrawsAndSchedulesNextAlarmOnlyWhenEnabled() throws Exception {
        // While bc_status_enabled is unset, a refresh posts nothing and schedules no alarm.
        Intent refresh = new Intent(ctx(), StatusReceiver.class).setAction("ru.cydazo.babycare.STATUS_REFRESH");
        broadcast(refresh);
        assertNull(AppHost.statusNotification());
        assertTrue(AppHost.alarms().isEmpty());

        WidgetData.setStatusEnabled(ctx(), true);
        // Times taken before and after the broadcast bound the trigger: the next alarm falls
        // REFRESH_MS after the moment it was scheduled.
        long before = System.currentTimeMillis();
        broadcast(refresh);
        assertEquals("Ещё не ела", AppHost.title(AppHost.statusNotification()));
        ShadowAlarmManager.ScheduledAlarm next = AppHost.alarms().get(0);
        // Only one alarm is scheduled, and it fires the same refreshIntent.
        assertEquals(1, AppHost.alarms().size());
        assertTrue(next.getTriggerAtMs() >= before + StatusNotification.REFRESH_MS);
        assertTrue(next.getTriggerAtMs() <= System.currentTimeMillis() + StatusNotification.REFRESH_MS);
        assertEquals(StatusNotification.refreshIntent(ctx()), next.operation);
    }

    @Test
    public void bootRestartsNotificationAndAlarmOnlyWhenEnabled() throws Exception {
        // A boot while disabled posts nothing and schedules nothing.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(AppHost.statusNotification());
        assertTrue(AppHost.alarms().isEmpty());

        // The flag is written straight into CapacitorStorage, as the web layer does, instead of
        // through WidgetData.setStatusEnabled.
        AppHost.storage("bc_status_enabled", "1");
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("Ещё не ела", AppHost.title(AppHost.statusNotification()));
        assertEquals(StatusNotification.refreshIntent(ctx()), AppHost.alarms().get(0).operation);
    }
}
