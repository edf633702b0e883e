/*
 * Widget provider whose feed, pee and poop buttons send an ACTION_LOG broadcast back to this same
 * provider, while the sleep button opens the app. onUpdate wires the buttons through logIntent.
 * onReceive takes that broadcast, passes the type to WidgetData.addPending, shows a toast and
 * calls WidgetData.updateAll. Every other broadcast goes to the base class, which dispatches the
 * usual widget callbacks such as onUpdate. HybridWidget reuses label and logIntent.
 */
package ru.cydazo.babycare;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.Toast;

/** Виджет быстрого логирования: нажатие ставит запись в очередь WidgetData и обновляет виджеты. */
public class ActionsWidget extends AppWidgetProvider {

    /**
     * Any type other than the three known ones gets the generic "Записано".
     */
    static String label(String t) {
        switch (t) {
            case "pee":
                return "Пописали";
            case "feed":
                return "Покушали";
            case "poop":
                return "Покакали";
            default:
                return "Записано";
        }
    }

    /**
     * Extras are not part of intent equality, so the distinct request code req keeps each button's
     * PendingIntent apart. With one shared code, FLAG_UPDATE_CURRENT would overwrite the extra and
     * every button would log the last type.
     */
    static PendingIntent logIntent(Context c, Class<?> cls, String type, int req) {
        Intent i = new Intent(c, cls);
        i.setAction(WidgetData.ACTION_LOG);
        i.putExtra(WidgetData.EXTRA_TYPE, type);
        return PendingIntent.getBroadcast(
            c,
            req,
            i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) {
            RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_actions);
            v.setOnClickPendingIntent(R.id.wa_feed, logIntent(context, getClass(), "feed", 1));
            v.setOnClickPendingIntent(R.id.wa_pee, logIntent(context, getClass(), "pee", 2));
            v.setOnClickPendingIntent(R.id.wa_poop, logIntent(context, getClass(), "poop", 3));
            v.setOnClickPendingIntent(R.id.wa_sleep, StatsWidget.openApp(context));
            manager.updateAppWidget(id, v);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WidgetData.ACTION_LOG.equals(intent.getAction())) {
            String type = intent.getStringExtra(WidgetData.EXTRA_TYPE);
            // A broadcast without the type extra is ignored: nothing is queued and no toast
            // appears.
            if (type != null) {
                WidgetData.addPending(context, type);
                Toast.makeText(
                    context,
                    "Записано: " + label(type),
                    Toast.LENGTH_SHORT
                ).show();
                WidgetData.updateAll(context);
            }
        } else {
            super.onReceive(context, intent);
        }
    }
}
