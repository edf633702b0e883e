/*
 * Foreground service that keeps the process alive and the CPU awake; it plays nothing itself.
 * onStartCommand makes sure a silent low-importance channel exists, posts an ongoing notification
 * and promotes the service to the foreground. It then takes a partial wake lock, which onDestroy
 * releases. If the promotion throws, the service stops itself and asks not to be restarted.
 */
package ru.cydazo.babycare;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

/** Foreground-сервис, пока играет звук для засыпания. */
public class AudioService extends Service {

    /**
     * One fixed ID, so repeated start commands replace the same notification instead of adding new
     * ones.
     */
    private static final int NOTIF_ID = 42;
    static final String CHANNEL_ID = "bc_audio";
    private PowerManager.WakeLock wakeLock;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ensureChannel();
        Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Дневник малыша")
            .setContentText("Звук для засыпания играет")
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentIntent(StatusNotification.openApp(this))
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // From Android 14 the foreground type must be passed and must match a type
                // declared for the service in the manifest.
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Exception e) {
            // Запуск foreground-сервиса не разрешён — не крашимся, а останавливаемся
            stopSelf();
            return START_NOT_STICKY;
        }
        acquireWake();
        // START_STICKY lets the system recreate the service after killing it. The intent is never
        // read, so a null intent on restart does no harm.
        return START_STICKY;
    }

    // Частичный wakelock (до 4 часов): звук не прерывается, когда экран гаснет.
    private void acquireWake() {
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "babycare:audio");
                // Not reference counted, so the single release in onDestroy frees the lock however
                // many times it was acquired.
                wakeLock.setReferenceCounted(false);
            }
            // 4 h is 14,400,000 ms. The isHeld check means a second start command does not restart
            // this timer, so the lock lapses four hours after the first acquire.
            if (!wakeLock.isHeld()) wakeLock.acquire(4 * 60 * 60 * 1000L);
        } catch (Exception ignored) {}
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void ensureChannel() {
        // Channels exist only on API 26+.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only once. The system keeps a channel's importance and sound
        // after creation, so later edits to these values do not reach an existing channel.
        if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                "Звук для засыпания",
                NotificationManager.IMPORTANCE_LOW
            );
            ch.setShowBadge(false);
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        }
    }

    @Override
    public void onDestroy() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) {}
        // Cleared so a later start builds a fresh lock.
        wakeLock = null;
        super.onDestroy();
    }
}
