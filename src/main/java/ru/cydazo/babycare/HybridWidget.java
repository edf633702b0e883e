/*
 * Widget provider that combines ActionsWidget's log buttons with counters and a status line. Each
 * onUpdate pass reads a WidgetData.snapshot JSON object and fills the title, the status and three
 * counters, with the counts taken from WidgetData.count. The buttons send ACTION_LOG back to this
 * class. onReceive handles that broadcast the same way ActionsWidget does, so a tap queues the
 * type and calls WidgetData.updateAll.
 */
package ru.cydazo.babycare;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.Toast;

import org.json.JSONObject;

/** Гибрид: крупные кнопки действий + счётчики и строка статуса. */
public class HybridWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) {
            RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_hybrid);
            // Every field of one widget below is filled from this single snapshot.
            JSONObject s = WidgetData.snapshot(context);

            v.setTextViewText(R.id.wt_title, s.optString("babyName", "Малыш"));
            // Статус: спит ли малыш или когда кормили, плюс сон за сегодня
            boolean sleeping = s.optBoolean("sleeping", false);
            // With "sleeping" true the line shows only today's sleep total. Otherwise it leads
            // with the time since the last feed, derived from "lastFeedAtUtc", then the sleep
            // total. Missing keys fall back to false and 0.
            String status = sleeping
                ? "малыш спит · сон " + WidgetData.durText(s.optInt("sleepTodayMin", 0))
                : "кормили " +
                  WidgetData.agoText(WidgetData.agoMinFromIso(s.optString("lastFeedAtUtc", ""))) +
                  " · сон " + WidgetData.durText(s.optInt("sleepTodayMin", 0));
            v.setTextViewText(R.id.wt_footer, status);
            // Счётчики
            v.setTextViewText(R.id.wt_feed, "Еда " + WidgetData.count(context, s, "feed"));
            v.setTextViewText(R.id.wt_pee, "Пи-пи " + WidgetData.count(context, s, "pee"));
            v.setTextViewText(R.id.wt_poop, "Ка-ка " + WidgetData.count(context, s, "poop"));

            // getClass() sends taps to this provider instead of ActionsWidget. The request codes
            // 1–3 only need to differ within one provider, because the component is part of intent
            // equality.
            v.setOnClickPendingIntent(R.id.wa_feed, ActionsWidget.logIntent(context, getClass(), "feed", 1));
            v.setOnClickPendingIntent(R.id.wa_pee, ActionsWidget.logIntent(context, getClass(), "pee", 2));
            v.setOnClickPendingIntent(R.id.wa_poop, ActionsWidget.logIntent(context, getClass(), "poop", 3));
            // The sleep button logs nothing; it opens the app.
            v.setOnClickPendingIntent(R.id.wa_sleep, StatsWidget.openApp(context));

            manager.updateAppWidget(id, v);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WidgetData.ACTION_LOG.equals(intent.getAction())) {
            String type = intent.getStringExtra(WidgetData.EXTRA_TYPE);
            if (type != null) {
                WidgetData.addPending(context, type);
                Toast.makeText(
                    context,
                    "Записано: " + ActionsWidget.label(type),
                    Toast.LENGTH_SHORT
                ).show();
                WidgetData.updateAll(context);
            }
        } else {
            super.onReceive(context, intent);
        }
    }
}
