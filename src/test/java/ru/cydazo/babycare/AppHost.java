package ru.cydazo.babycare;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import syncserver.SyncServer;

/** The host side of a run: what Android and the web layer do around the app under Robolectric. */
final class AppHost {

    private AppHost() {}

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Robolectric hands an explicit broadcast also to every receiver whose intent filter takes its
     * action, so WidgetData.updateAll's APPWIDGET_UPDATE for one provider would reach all three. A
     * device delivers it to the named provider alone: empty the widget providers' filters so that
     * only the component name reaches them.
     */
    private static void deliverWidgetBroadcastsByComponent() {
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof AppWidgetProvider) w.intentFilter = new IntentFilter();
        }
    }

    /** Places a widget of the provider on the home screen, as a launcher does; returns its id. */
    static int placeWidget(Class<? extends AppWidgetProvider> provider, int layout) {
        deliverWidgetBroadcastsByComponent();
        return shadowOf(AppWidgetManager.getInstance(context())).createWidget(provider, layout);
    }

    static View widgetView(int widget, int id) {
        return shadowOf(AppWidgetManager.getInstance(context())).getViewFor(widget).findViewById(id);
    }

    static String widgetText(int widget, int id) {
        return ((TextView) widgetView(widget, id)).getText().toString();
    }

    /** Launches MainActivity as Android does, on a host that has a WebView package. */
    static ActivityController<MainActivity> launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** A message from Capacitor's JS to a plugin; returns what the bridge last evaluated in JS. */
    static String call(MainActivity app, String callbackId, String plugin, String method, String options) {
        MessageHandler js = (MessageHandler) shadowOf(app.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        js.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\""
                + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        idle();
        return lastJs(app);
    }

    static String lastJs(MainActivity app) {
        return shadowOf(app.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    /** Runs what is queued on Capacitor's plugin thread, then on the main thread. */
    static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("CapacitorPlugins".equals(looper.getThread().getName())) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for StatusReceiver's background sync threads, then delivers what they posted. */
    static void awaitSync() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("babycare-status-sync".equals(t.getName())) t.join(15_000);
        }
        idle();
    }

    /** A UTC time in the app's own format, minutes from now (negative: ago). */
    static String inMinutes(double minutes) {
        return SyncServer.iso(System.currentTimeMillis() + (long) (minutes * 60_000));
    }

    /** The status notification as posted, or null. */
    static Notification statusNotification() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(StatusNotification.NOTIF_ID);
    }

    static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** Writes CapacitorStorage as the web layer does. */
    static void storage(String key, String value) {
        context().getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    static String storage(String key) {
        return context().getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).getString(key, null);
    }
}
