/*
 * Widget provider that shows today's counters, the sleep total and a status footer. Tapping the
 * card only opens the app. render builds the whole view for one widget ID from a single
 * WidgetData.snapshot. ActionsWidget and HybridWidget also use openApp for their sleep button.
 */
package ru.cydazo.babycare;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import org.json.JSONObject;

/** Виджет Статистика. Читает снимок данных из WidgetData. */
public class StatsWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) render(context, manager, id);
    }

    static PendingIntent openApp(Context c) {
        Intent i = new Intent(c, MainActivity.class);
        // NEW_TASK is needed to start an activity from a widget's context. SINGLE_TOP reuses the
        // activity when it is already on top instead of stacking a new one.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(
            c,
            0,
            i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    static void render(Context context, AppWidgetManager manager, int id) {
        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_stats);
        JSONObject s = WidgetData.snapshot(context);

        String baby = s.optString("babyName", "Малыш");
        v.setTextViewText(R.id.wt_title, baby + " · сегодня");
        v.setTextViewText(R.id.wt_feed, String.valueOf(WidgetData.count(context, s, "feed")));
        v.setTextViewText(R.id.wt_pee, String.valueOf(WidgetData.count(context, s, "pee")));
        v.setTextViewText(R.id.wt_poop, String.valueOf(WidgetData.count(context, s, "poop")));
        v.setTextViewText(R.id.wt_sleep, WidgetData.durText(s.optInt("sleepTodayMin", 0)));

        String footer;
        // While sleeping, the footer shows today's sleep total. While awake, it shows the time
        // since the last feed plus today's awake minutes, read from "awakeTodayMin" rather than
        // the sleep figure.
        if (s.optBoolean("sleeping", false)) {
            footer = "Малыш спит · сон " + WidgetData.durText(s.optInt("sleepTodayMin", 0));
        } else {
            int ago = WidgetData.agoMinFromIso(s.optString("lastFeedAtUtc", ""));
            footer =
                "Кормили " + WidgetData.agoText(ago) + " · бодрств " + WidgetData.durText(s.optInt("awakeTodayMin", 0));
        }
        v.setTextViewText(R.id.wt_footer, footer);

        v.setOnClickPendingIntent(R.id.w_root, openApp(context)); // тап по карточке = открыть приложение
        manager.updateAppWidget(id, v);
    }
}
