/*
 * Builds and maintains one ongoing, silent notification with a fixed ID. It summarises the baby's
 * state from the snapshot and config that WidgetData provides, and offers up to three quick-action
 * buttons. show rebuilds the whole notification each time, so any caller that changes the snapshot
 * just calls it again. Buttons and the refresh alarm are PendingIntents aimed at StatusReceiver,
 * which records the event and calls show again. The refresh alarm is one-shot and the receiver
 * re-arms it, so it repeats every REFRESH_MS. enable and disable store the on/off flag that
 * refreshIfEnabled and the receiver check.
 */
package ru.cydazo.babycare;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Постоянное уведомление со статусом малыша (кормёжка/сон/счётчики) и быстрыми
 * кнопками.
 *
 * Контент — тот же снимок/конфиг, что и виджет ([WidgetData]).
 */
public class StatusNotification {

    /**
     * Shared by ensureChannel and the builder in show; on Android 8+ the notification appears only
     * if a channel with this ID exists.
     */
    static final String CHANNEL_ID = "bc_status";
    /**
     * A fixed ID makes each notify replace the previous notification rather than add one, and lets
     * hide cancel it.
     */
    static final int NOTIF_ID = 4201;
    /** Интервал автообновления уведомления: 5 минут. */
    static final long REFRESH_MS = 5L * 60_000L;

    /**
     * Channels exist only from Android 8 (API 26), so older versions return early. Recreating a
     * channel with an existing ID does not reset settings the user changed, so calling this before
     * every show is harmless.
     */
    static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "Статус малыша", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Постоянное уведомление со статусом и быстрыми кнопками");
        ch.setShowBadge(false);
        ch.setSound(null, null);
        ch.enableVibration(false);
        nm.createNotificationChannel(ch);
    }

    // --- Pending intents ---

    static PendingIntent logIntent(Context ctx, String type, int reqCode) {
        // Request codes must differ per type. Intents with the same action and target compare
        // equal regardless of extras, so with FLAG_UPDATE_CURRENT a shared code would make every
        // log button carry the last type written; show uses 11, 12 and 13.
        Intent i = new Intent(ctx, StatusReceiver.class);
        i.setAction(WidgetData.ACTION_LOG);
        i.putExtra(WidgetData.EXTRA_TYPE, type);
        return PendingIntent.getBroadcast(ctx, reqCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Codes 14 and 15 keep wake and sleep apart from the log buttons (11–13), the content intent
     * (100) and the refresh alarm (200).
     */
    static PendingIntent wakeIntent(Context ctx) {
        Intent i = new Intent(ctx, StatusReceiver.class);
        i.setAction(WidgetData.ACTION_STATUS_WAKE);
        return PendingIntent.getBroadcast(ctx, 14, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static PendingIntent sleepIntent(Context ctx) {
        Intent i = new Intent(ctx, StatusReceiver.class);
        i.setAction(WidgetData.ACTION_STATUS_SLEEP);
        return PendingIntent.getBroadcast(ctx, 15, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static PendingIntent openApp(Context ctx) {
        Intent i = new Intent(ctx, MainActivity.class);
        // SINGLE_TOP reuses a MainActivity already at the top of the task instead of stacking a
        // second copy.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(ctx, 100, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // --- Контент ---

    static String fedShort(JSONObject s) {
        // A negative minute count is treated as no recorded feed and 0 as "just now"; otherwise,
        // for example, 95 minutes gives "ела " + durShort(95) + " назад".
        int min = WidgetData.agoMinFromIso(s.optString("lastFeedAtUtc", ""));
        if (min < 0) return "ещё не ела";
        if (min < 1) return "ела только что";
        return "ела " + WidgetData.durShort(min) + " назад";
    }

    static String cap(String s) {
        // An empty string is returned unchanged, so charAt(0) is never reached on it.
        if (s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    static String join(List<String> parts) {
        // Null and empty parts are skipped, so a branch that produced "" leaves no stray
        // separator: ["A", "", "B"] gives "A · B".
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p == null || p.isEmpty()) continue;
            if (sb.length() > 0) sb.append(" · ");
            sb.append(p);
        }
        return sb.toString();
    }

    // Текст фазы прогноза по минутам до начала/конца привычного окна
    // и до окончания срока действия прогноза.
    static String forecastPhaseText(int untilStartMin, int untilEndMin, int untilValidMin) {
        // Once the forecast's validity has passed this returns "", which join drops from the body.
        if (untilValidMin < 0) return "";
        // Before the usual window this shows the wait. Once the start is reached but the end has
        // not passed, it reports the window; after the end, a longer interval. For example, start
        // −10 and end 20 means the window is now.
        if (untilStartMin > 0) {
            return "обычное окно через " + forecastDurShort(untilStartMin);
        }
        if (untilEndMin >= 0) return "сейчас привычное окно кормления";
        return "интервал дольше обычного";
    }

    // Округление до ближайших 5 минут, но не меньше 5.
    static String forecastDurShort(int minutes) {
        if (minutes <= 0) return WidgetData.durShort(minutes);
        // Adding 2 and then dividing by 5 rounds to the nearest multiple of 5: 12 becomes 10 and
        // 13 becomes 15. 1 becomes 0 and is raised to 5 by max. Zero or negative values skip
        // rounding.
        int conservative = ((minutes + 2) / 5) * 5;
        return WidgetData.durShort(Math.max(5, conservative));
    }

    static void show(Context ctx) {
        ensureChannel(ctx);
        // Both are read fresh on every call, and each field below is read with a default, so a
        // missing key falls back instead of throwing.
        JSONObject s = WidgetData.snapshot(ctx);
        JSONObject cfg = WidgetData.statusConfig(ctx);

        String baby = s.optString("babyName", "Малыш");
        // sleeping picks the layout. Asleep, the title shows sleep duration and the feed phrase
        // moves to the body. Awake, the feed phrase is the title and a forecast may follow.
        boolean sleeping = s.optBoolean("sleeping", false);

        String title;
        List<String> lines = new ArrayList<>();
        lines.add(baby);
        if (sleeping) {
            int min = WidgetData.agoMinFromIso(s.optString("sleepingSinceUtc", ""));
            // Negative minutes, meaning no usable sleep start, fall back to a generic title.
            title = min >= 0 ? "Спит " + WidgetData.durShort(min) : "Малыш спит";
            lines.add(cap(fedShort(s)));
        } else {
            title = cap(fedShort(s));
            // Прогноз следующего кормления.
            if (cfg.optBoolean("showNextFeed", false)) {
                String anchorUtc = s.optString("lastFeedAtUtc", "");
                String nextAnchorUtc = s.optString("nextFeedAnchorAtUtc", "");
                String globalStartUtc = s.optString("nextFeedWindowStartUtc", "");
                String globalEndUtc = s.optString("nextFeedWindowEndUtc", "");
                String usualStartUtc = s.optString("nextFeedUsualWindowStartUtc", "");
                String usualEndUtc = s.optString("nextFeedUsualWindowEndUtc", "");
                String validUntilUtc = s.optString("nextFeedValidUntilUtc", "");
                int forecastVersion = s.optInt("forecastVersion", 0);

                // A forecast is shown only when its anchor matches the last recorded feed, so it
                // disappears once a newer feed is logged.
                boolean sameEpisode =
                        WidgetData.sameFeedEpisode(nextAnchorUtc, anchorUtc);
                int untilValid = WidgetData.untilMinFromIso(validUntilUtc);
                // Version 3+ forecasts need a usual window with both ends and a validity end that
                // has not yet passed.
                boolean hasPhases = forecastVersion >= 3 && sameEpisode
                        && !usualStartUtc.isEmpty() && !usualEndUtc.isEmpty()
                        && untilValid >= 0;

                if (hasPhases) {
                    lines.add(forecastPhaseText(WidgetData.untilMinFromIso(usualStartUtc),
                            WidgetData.untilMinFromIso(usualEndUtc), untilValid));
                } else if (forecastVersion < 3 && sameEpisode
                        && !globalStartUtc.isEmpty() && !globalEndUtc.isEmpty()) {
                    // Forecasts below version 3 use the global window with the same three phases,
                    // slightly different wording and no validity check.
                    int untilStart = WidgetData.untilMinFromIso(globalStartUtc);
                    int untilEnd = WidgetData.untilMinFromIso(globalEndUtc);
                    if (untilStart > 0) {
                        lines.add("обычное окно через " + forecastDurShort(untilStart));
                    } else if (untilEnd >= 0) {
                        lines.add("сейчас обычное окно кормления");
                    } else {
                        lines.add("интервал дольше обычного");
                    }
                } else if (nextAnchorUtc.isEmpty()
                        && !s.optString("nextFeedAtUtc", "").isEmpty()) {
                    // With no anchor but a plain next-feed time, this shows the time left; 0 or
                    // fewer minutes counts as already passed.
                    int untilUsual = WidgetData.untilMinFromIso(
                            s.optString("nextFeedAtUtc", ""));
                    lines.add(untilUsual <= 0
                            ? "обычное время уже прошло"
                            : "ориентир через " + forecastDurShort(untilUsual));
                }
            }
        }
        // Counts are added whether the baby is asleep or awake.
        if (cfg.optBoolean("showCounts", false)) {
            lines.add("🍼 " + WidgetData.count(ctx, s, "feed")
                    + "  💧 " + WidgetData.count(ctx, s, "pee")
                    + "  💩 " + WidgetData.count(ctx, s, "poop"));
        }
        String body = join(lines);

        // Ongoing keeps the notification from being swiped away. Silent, only-alert-once and low
        // priority stop sound and heads-up on every periodic rebuild. BigTextStyle lets the joined
        // body expand past one line.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setOngoing(true)
                .setSilent(true)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(openApp(ctx));

        // Не больше 3 действий; кнопка сна/пробуждения идёт первой.
        int actions = 0;
        // Exactly one of wake and sleep can appear, chosen by sleeping, and a button is on when
        // its key is missing. With all buttons enabled you get sleep/wake, feed and pee, and poop
        // is dropped by the limit of 3.
        if (sleeping && cfg.optBoolean("btnWake", true)) {
            b.addAction(0, "Проснулась", wakeIntent(ctx));
            actions++;
        }
        if (!sleeping && cfg.optBoolean("btnSleep", true)) {
            b.addAction(0, "Уснула", sleepIntent(ctx));
            actions++;
        }
        if (cfg.optBoolean("btnFeed", true) && actions < 3) {
            b.addAction(0, "Кушает", logIntent(ctx, "feed", 11));
            actions++;
        }
        if (cfg.optBoolean("btnPee", true) && actions < 3) {
            b.addAction(0, "Писает", logIntent(ctx, "pee", 12));
            actions++;
        }
        if (cfg.optBoolean("btnPoop", true) && actions < 3) {
            b.addAction(0, "Какает", logIntent(ctx, "poop", 13));
        }

        try {
            // Reusing NOTIF_ID updates the existing notification in place.
            NotificationManagerCompat.from(ctx).notify(NOTIF_ID, b.build());
        } catch (SecurityException ignored) {
            // Разрешение POST_NOTIFICATIONS снято — не падаем.
        }
    }

    static void hide(Context ctx) {
        // Cancelling the alarm too means no further refresh broadcast arrives for the hidden
        // notification.
        NotificationManagerCompat.from(ctx).cancel(NOTIF_ID);
        cancelRefresh(ctx);
    }

    // --- Периодическое обновление через AlarmManager ---

    static PendingIntent refreshIntent(Context ctx) {
        // A fixed action and request code 200 make every call return an equal PendingIntent.
        // Scheduling therefore replaces a pending alarm instead of adding one, and cancelRefresh
        // can match it.
        Intent i = new Intent(ctx, StatusReceiver.class);
        i.setAction(WidgetData.ACTION_STATUS_REFRESH);
        return PendingIntent.getBroadcast(ctx, 200, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void scheduleRefresh(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // RTC_WAKEUP uses wall-clock time and wakes the device. The AllowWhileIdle variants can
        // fire in Doze, though the system may rate-limit them.
        long triggerAt = System.currentTimeMillis() + REFRESH_MS;
        try {
            // From Android 12, exact alarms need a user-granted permission; without it the inexact
            // call is used and refresh timing may drift.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                // Нет доступа к точным будильникам — ставим неточный.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, refreshIntent(ctx));
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, refreshIntent(ctx));
            }
        } catch (Exception e) {
            // Будильник не поставлен — уведомление просто не обновится автоматически.
        }
    }

    static void cancelRefresh(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(refreshIntent(ctx));
    }

    /** Обновить уведомление и перепланировать автообновление, если уведомление включено. */
    static void refreshIfEnabled(Context ctx) {
        // Nothing is shown or rescheduled while disabled, so this never revives the chain after
        // disable.
        if (WidgetData.isStatusEnabled(ctx)) {
            show(ctx);
            scheduleRefresh(ctx);
        }
    }

    static void enable(Context ctx) {
        // The flag is stored first so that later refresh and boot broadcasts treat the
        // notification as enabled.
        WidgetData.setStatusEnabled(ctx, true);
        show(ctx);
        scheduleRefresh(ctx);
    }

    static void disable(Context ctx) {
        // Clearing the flag first makes a refresh broadcast already in flight find it disabled.
        WidgetData.setStatusEnabled(ctx, false);
        hide(ctx);
    }
}
