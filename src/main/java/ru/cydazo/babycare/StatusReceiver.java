/*
 * Handles the notification and widget buttons, the refresh alarm, and boot or package-replaced
 * broadcasts. Button actions record a pending event through WidgetData, show a toast, then redraw
 * widgets and the notification; wake and sleep also flip the local snapshot so the change shows
 * before any sync. Boot and refresh run only while the status notification is enabled. They redraw
 * from local data at once, re-arm the alarm, then fetch from the server on a background thread and
 * redraw again.
 */
package ru.cydazo.babycare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.Toast;

/**
 * Обработчик кнопок уведомления и виджета, перезагрузки устройства и
 * периодического обновления статуса: пишет событие в [WidgetData.addPending],
 * показывает короткий [Toast] и обновляет уведомление и виджеты.
 */
public class StatusReceiver extends BroadcastReceiver {

    static String label(String type) {
        // Any type not listed gets the generic word; only the toast text uses this.
        switch (type) {
            case "feed": return "покушала";
            case "pee": return "пописала";
            case "poop": return "покакала";
            case "wake": return "проснулась";
            default: return "записано";
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // Alarms do not survive a reboot, so the refresh chain is re-armed here.
            if (WidgetData.isStatusEnabled(ctx)) {
                StatusNotification.show(ctx);
                StatusNotification.scheduleRefresh(ctx);
                refreshFromServer(goAsync(), ctx);
            }
        } else if (WidgetData.ACTION_LOG.equals(action)) {
            String type = intent.getStringExtra(WidgetData.EXTRA_TYPE);
            // A log intent without a type is ignored and nothing is recorded.
            if (type == null) return;
            WidgetData.addPending(ctx, type);
            Toast.makeText(ctx, "Записано: " + label(type), Toast.LENGTH_SHORT).show();
            WidgetData.updateAll(ctx);
            StatusNotification.show(ctx);
        } else if (WidgetData.ACTION_STATUS_WAKE.equals(action)) {
            WidgetData.addPending(ctx, "wake");
            // Updating the snapshot first lets show pick the awake layout and the sleep button
            // right away.
            WidgetData.setSnapshotAwake(ctx);
            Toast.makeText(ctx, "Записано: проснулась", Toast.LENGTH_SHORT).show();
            WidgetData.updateAll(ctx);
            StatusNotification.show(ctx);
        } else if (WidgetData.ACTION_STATUS_SLEEP.equals(action)) {
            WidgetData.addPending(ctx, "sleep");
            WidgetData.setSnapshotAsleep(ctx);
            Toast.makeText(ctx, "Записано: уснула", Toast.LENGTH_SHORT).show();
            WidgetData.updateAll(ctx);
            StatusNotification.show(ctx);
        } else if (WidgetData.ACTION_STATUS_REFRESH.equals(action)) {
            if (WidgetData.isStatusEnabled(ctx)) {
                StatusNotification.show(ctx);
                WidgetData.updateAll(ctx);
                StatusNotification.scheduleRefresh(ctx); // цепочка: следующее обновление через REFRESH_MS
                // goAsync must be called inside onReceive; its PendingResult keeps the broadcast
                // alive until refreshFromServer finishes it.
                refreshFromServer(goAsync(), ctx);
            }
        }
    }

    /**
     * Подгружает статус с сервера в фоновом потоке под wake lock, затем
     * обновляет уведомление и виджеты и завершает асинхронный broadcast.
     */
    private void refreshFromServer(PendingResult result, Context ctx) {
        final Context appCtx = ctx.getApplicationContext();
        final PowerManager pm = (PowerManager) appCtx.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running during the fetch. The 12 s timeout releases it
        // even if the thread stalls, and the isHeld check avoids releasing an expired lock, which
        // would throw.
        final PowerManager.WakeLock lock = pm == null ? null
                : pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "babycare:status-sync");
        if (lock != null) lock.acquire(12_000L);
        new Thread(() -> {
            try {
                // The finally block redraws and completes the PendingResult whether or not the
                // fetch succeeded.
                StatusSync.fetchAndMerge(appCtx);
            } finally {
                StatusNotification.show(appCtx);
                WidgetData.updateAll(appCtx);
                if (lock != null && lock.isHeld()) lock.release();
                result.finish();
            }
        }, "babycare-status-sync").start();
    }
}
