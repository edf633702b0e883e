/*
 * Keeps widget state in the app's shared preferences as two JSON strings: a snapshot object of
 * stored values and a pending array of widget taps, each with a UTC timestamp. Readers combine the
 * two. count() adds pending taps of a type to the snapshot counter, and mergeServerStatus() lays
 * the newest pending feed and sleep/wake taps over fresh server data. The writers that rewrite
 * these strings are synchronized on the class, so their read-modify-write steps do not interleave.
 * The remaining helpers turn UTC stamps into minutes and Russian text, and ask the three widget
 * providers to redraw.
 */
package ru.cydazo.babycare;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Общее хранилище данных для виджетов.
 *
 * Две половины:
 *  - снапшот — последние сохранённые значения;
 *  - ожидающие действия (ставятся нажатием на виджет) —
 *    копятся отдельно, чтобы при обновлении снапшота ничего не потерять.
 *
 * Показываемое значение = из снапшота + ожидающие действия.
 */
public class WidgetData {

    /**
     * All keys below live in this one preferences file, so every reader and writer goes through
     * prefs() to see the same data.
     */
    public static final String PREFS = "CapacitorStorage";
    public static final String SNAPSHOT_KEY = "bc_widget_snapshot";
    public static final String PENDING_KEY = "bc_widget_pending";

    /**
     * String identifiers for widget broadcast intents; senders and receivers must use exactly
     * these values for the intents to match.
     */
    public static final String ACTION_LOG = "ru.cydazo.babycare.WIDGET_LOG";
    public static final String ACTION_STATUS_REFRESH = "ru.cydazo.babycare.STATUS_REFRESH";
    public static final String ACTION_STATUS_SLEEP = "ru.cydazo.babycare.STATUS_SLEEP";
    public static final String ACTION_STATUS_WAKE = "ru.cydazo.babycare.STATUS_WAKE";
    public static final String EXTRA_TYPE = "type";

    /**
     * The status config is stored as a JSON object string, and the enabled flag as the string "1"
     * or "0" rather than a boolean.
     */
    public static final String STATUS_CONFIG_KEY = "bc_status_config";
    public static final String STATUS_ENABLED_KEY = "bc_status_enabled";

    /**
     * MODE_PRIVATE limits the file to this app, and Android returns the same cached instance for
     * the same name, so reopening it on each call is cheap.
     */
    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // --- конфиг статус-виджета ---

    static boolean isStatusEnabled(Context ctx) {
        // Only the string "1" counts as enabled, and a missing or other value reads as off.
        return "1".equals(prefs(ctx).getString(STATUS_ENABLED_KEY, "0"));
    }

    static void setStatusEnabled(Context ctx, boolean enabled) {
        prefs(ctx).edit().putString(STATUS_ENABLED_KEY, enabled ? "1" : "0").apply();
    }

    /**
     * Missing and malformed JSON both yield an empty object, so callers can use opt getters
     * without null checks.
     */
    static JSONObject statusConfig(Context ctx) {
        String s = prefs(ctx).getString(STATUS_CONFIG_KEY, null);
        if (s == null) return new JSONObject();
        try { return new JSONObject(s); } catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Each call parses a fresh object; changes to it persist only when written back under
     * SNAPSHOT_KEY, as the setters below do.
     */
    static JSONObject snapshot(Context ctx) {
        String s = prefs(ctx).getString(SNAPSHOT_KEY, null);
        if (s == null) return new JSONObject();
        try { return new JSONObject(s); } catch (Exception e) { return new JSONObject(); }
    }

    /**
     * An absent key, or a value that cannot be read as a number, reads as 0.
     */
    static int snapInt(JSONObject snap, String key) { return snap.optInt(key, 0); }

    // количество ожидающих действий данного типа
    static int pendingCount(Context ctx, String type) {
        // Any parse failure, including an element that is not an object, makes the whole result 0
        // rather than a partial count.
        try {
            String s = prefs(ctx).getString(PENDING_KEY, null);
            if (s == null) return 0;
            JSONArray a = new JSONArray(s);
            int n = 0;
            for (int i = 0; i < a.length(); i++) {
                if (type.equals(a.getJSONObject(i).optString("type"))) n++;
            }
            return n;
        } catch (Exception e) { return 0; }
    }

    /**
     * Example: snapshot feed 3 plus two pending feed entries gives 5.
     */
    static int count(Context ctx, JSONObject snap, String type) {
        return snapInt(snap, type) + pendingCount(ctx, type);
    }

    // последнее ожидающее действие по одному из типов (null — если такого нет)
    static JSONObject latestPendingAction(Context ctx, String... types) {
        try {
            String s = prefs(ctx).getString(PENDING_KEY, null);
            if (s == null) return null;
            JSONArray a = new JSONArray(s);
            JSONObject latest = null;
            for (int i = 0; i < a.length(); i++) {
                JSONObject item = a.getJSONObject(i);
                String type = item.optString("type", "");
                for (String t : types) {
                    if (t.equals(type)) {
                        // Pending stamps come from isoNow() in one fixed-width UTC format, so
                        // plain string comparison orders them by time; on equal stamps the earlier
                        // array entry is kept.
                        if (latest == null || item.optString("ts", "").compareTo(latest.optString("ts", "")) > 0) {
                            latest = item;
                        }
                        // The break only stops checking the requested types for this entry; the
                        // outer loop still visits every entry.
                        break;
                    }
                }
            }
            return latest;
        } catch (Exception e) { return null; }
    }

    // применить к снапшоту статус, пришедший с сервера
    static synchronized void mergeServerStatus(Context ctx, JSONObject status) {
        try {
            JSONObject snap = snapshot(ctx);
            // An empty name from the server keeps the stored name.
            String nm = status.optString("babyName", "");
            if (!nm.isEmpty()) snap.put("babyName", nm);

            // серверные счётчики за день перезаписывают локальные; ожидающие действия
            // прибавляются отдельно в count()
            snap.put("feed", status.optInt("feed", snap.optInt("feed", 0)));
            snap.put("pee", status.optInt("pee", snap.optInt("pee", 0)));
            snap.put("poop", status.optInt("poop", snap.optInt("poop", 0)));
            snap.put("tantrum", status.optInt("tantrum", snap.optInt("tantrum", 0)));

            // When the server omits a field, the opt fallback keeps the snapshot's value; the
            // next-feed forecast keys are not touched here.
            snap.put("lastFeedAtUtc", status.optString("lastFeedAtUtc", snap.optString("lastFeedAtUtc", "")));
            snap.put("sleepTodayMin", status.optInt("sleepTodayMin", snap.optInt("sleepTodayMin", 0)));
            snap.put("sleeping", status.optBoolean("sleeping", snap.optBoolean("sleeping", false)));
            snap.put("sleepingSinceUtc", status.optString("sleepingSinceUtc", snap.optString("sleepingSinceUtc", "")));

            // последние ожидающие действия накладываем поверх снапшота,
            // чтобы отображение не откатилось назад
            JSONObject lastFeed = latestPendingAction(ctx, "feed");
            // Example: the server reports last feed 10:00:00.000Z and a pending feed tap is
            // 10:05:00.000Z, so the tap wins; an older tap is ignored.
            if (lastFeed != null) {
                String ts = lastFeed.optString("ts", "");
                if (ts.compareTo(snap.optString("lastFeedAtUtc", "")) > 0) {
                    snap.put("lastFeedAtUtc", ts);
                }
            }
            // Sleep and wake are looked up together, so only the newest of the two decides the
            // state, and a later wake overrides an earlier pending sleep.
            JSONObject lastSleep = latestPendingAction(ctx, "sleep", "wake");
            if (lastSleep != null) {
                String type = lastSleep.optString("type", "");
                if ("sleep".equals(type)) {
                    snap.put("sleeping", true);
                    snap.put("sleepingSinceUtc", lastSleep.optString("ts", ""));
                } else if ("wake".equals(type)) {
                    snap.put("sleeping", false);
                    snap.put("sleepingSinceUtc", "");
                }
            }

            // All merged fields are written in one apply(); an exception above drops the whole
            // merge and leaves the old snapshot.
            prefs(ctx).edit().putString(SNAPSHOT_KEY, snap.toString()).apply();
        } catch (Exception ignored) {}
    }

    // локально переключить статус сна сразу
    static synchronized void setSnapshotAsleep(Context ctx) {
        // Only the snapshot changes, not the pending list, so the next mergeServerStatus() without
        // a pending sleep tap takes the server's sleep state.
        try {
            JSONObject snap = snapshot(ctx);
            snap.put("sleeping", true);
            // The sleep start uses the same format that millisFromIso() parses.
            snap.put("sleepingSinceUtc", isoNow());
            prefs(ctx).edit().putString(SNAPSHOT_KEY, snap.toString()).apply();
        } catch (Exception ignored) {}
    }

    static synchronized void setSnapshotAwake(Context ctx) {
        try {
            JSONObject snap = snapshot(ctx);
            snap.put("sleeping", false);
            snap.put("sleepingSinceUtc", "");
            prefs(ctx).edit().putString(SNAPSHOT_KEY, snap.toString()).apply();
        } catch (Exception ignored) {}
    }

    // добавить ожидающее действие (с текущей временной меткой UTC)
    static synchronized void addPending(Context ctx, String type) {
        // Entries are appended, so array order follows tap order.
        try {
            SharedPreferences p = prefs(ctx);
            String s = p.getString(PENDING_KEY, null);
            JSONArray a = s == null ? new JSONArray() : new JSONArray(s);
            JSONObject o = new JSONObject();
            o.put("type", type);
            String nowIso = isoNow();
            // The same stamp goes into the pending entry and, for feeds, into lastFeedAtUtc, so a
            // later merge compares them as equal and keeps the value.
            o.put("ts", nowIso);
            a.put(o);
            p.edit().putString(PENDING_KEY, a.toString()).apply();

            // Для кормления локально обновляем время и сбрасываем прогноз следующего кормления.
            if ("feed".equals(type)) {
                // The snapshot is read again after the pending list is written; the two are
                // separate apply() commits.
                JSONObject snap = snapshot(ctx);
                snap.put("lastFeedAtUtc", nowIso);
                snap.put("nextFeedAtUtc", "");
                snap.put("nextFeedWindowStartUtc", "");
                snap.put("nextFeedWindowEndUtc", "");
                snap.put("nextFeedUsualWindowStartUtc", "");
                snap.put("nextFeedUsualWindowEndUtc", "");
                snap.put("nextFeedAnchorAtUtc", "");
                snap.put("nextFeedValidUntilUtc", "");
                p.edit().putString(SNAPSHOT_KEY, snap.toString()).apply();
            }
        } catch (Exception ignored) {}
    }

    static String isoNow() {
        // A fixed pattern with milliseconds and a literal Z, formatted in UTC with the US locale
        // so the digits are ASCII; a new formatter is made on each call because SimpleDateFormat
        // is not thread-safe.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    // UTC-метка → миллисекунды, -1 если не распарсить/пусто
    static long millisFromIso(String iso) {
        if (iso == null || iso.isEmpty()) return -1;
        try {
            // Only the exact pattern that isoNow() writes is accepted; a stamp without
            // milliseconds fails to parse and gives -1.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(iso).getTime();
        } catch (Exception e) { return -1; }
    }

    // минут назад от UTC-метки (-1 — если не распарсить, отрицательное — если в будущем)
    static int agoMinFromIso(String iso) {
        long ms = millisFromIso(iso);
        if (ms < 0) return -1;
        // Integer division truncates toward zero: 119 seconds ago gives 1, and 59 seconds ahead
        // gives 0.
        return (int) ((System.currentTimeMillis() - ms) / 60000L);
    }

    static int untilMinFromIso(String iso) {
        long ms = millisFromIso(iso);
        // MIN_VALUE marks an unreadable stamp, because negative results are real answers for times
        // already past.
        if (ms < 0) return Integer.MIN_VALUE;
        return (int) ((ms - System.currentTimeMillis()) / 60000L);
    }

    static boolean sameFeedEpisode(String a, String b) {
        long aMs = millisFromIso(a);
        long bMs = millisFromIso(b);
        // Two feed stamps at most 10 minutes apart, inclusive, count as one feeding; if either
        // stamp is unreadable the result is false.
        return aMs >= 0 && bMs >= 0 && Math.abs(aMs - bMs) <= 10 * 60 * 1000L;
    }

    // текст «время с …»: <0→«ещё не было», 0→«только что», <60→«N мин назад»,
    // >=60→«X ч назад» или «X ч Y мин назад»
    static String agoText(int min) {
        if (min < 0) return "ещё не было";
        if (min < 1) return "только что";
        // Example: 125 gives h=2 and m=5, so "2 ч 5 мин назад"; 120 gives "2 ч назад".
        int h = min / 60, m = min % 60;
        if (h == 0) return m + " мин назад";
        if (m == 0) return h + " ч назад";
        return h + " ч " + m + " мин назад";
    }

    // длительность: 63 → «1 ч 3 мин»
    static String durText(int min) {
        // Zero or negative durations print as "0 мин" instead of a negative value.
        if (min <= 0) return "0 мин";
        int h = min / 60, m = min % 60;
        if (h == 0) return m + " мин";
        if (m == 0) return h + " ч";
        return h + " ч " + m + " мин";
    }

    // короткая длительность: 62 → «1ч 2м»
    static String durShort(int min) {
        // Example: 120 gives h=2 and m=0, so "2ч".
        if (min <= 0) return "0м";
        int h = min / 60, m = min % 60;
        if (h == 0) return m + "м";
        if (m == 0) return h + "ч";
        return h + "ч " + m + "м";
    }

    // перерисовать все виджеты приложения
    static void updateAll(Context ctx) {
        // Only these three provider classes are refreshed; a widget class missing from this list
        // is never redrawn by this method.
        Class<?>[] providers = {StatsWidget.class, ActionsWidget.class, HybridWidget.class};
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        for (Class<?> p : providers) {
            int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, p));
            // Providers with no placed widgets are skipped, so no broadcast goes out with an empty
            // id list.
            if (ids.length == 0) continue;
            Intent i = new Intent(ctx, p);
            // An explicit intent to the provider with the standard update action and its ids makes
            // that provider handle a normal update for exactly those widgets.
            i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            ctx.sendBroadcast(i);
        }
    }
}
