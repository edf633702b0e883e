/*
 * Drives the WidgetBridge, AudioKeepAlive and BabySecureStore plugins through AppHost.call. That
 * call posts a JSON message to the bridge's androidBridge interface, idles the plugin and main
 * loopers, and returns the last JavaScript the bridge evaluated. Each test gets a fresh
 * MainActivity from launch and judges a call by finding OK in that reply. Effects on the Android
 * side are read through Robolectric shadows: widget views, the status notification, alarms,
 * started services, wake locks, sensor listeners and the BabyCareSecure preferences.
 */
package ru.cydazo.babycare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/** The three plugins, called as Capacitor's JS calls them on the running app. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    /**
     * The part of the bridge's reply that marks a resolved call; a rejected call carries
     * "success":false instead, as the secure-store test checks.
     */
    private static final String OK = "\"success\":true";
    /**
     * Set anew by launch before each test.
     */
    private MainActivity app;

    @Before
    public void launch() {
        // Installed before the launch, so it is in place before any plugin is loaded or called.
        AndroidKeyStoreProvider.install();
        app = AppHost.launch().get();
    }

    @Test
    public void refreshRedrawsWidgetsAndRepostsNotificationOnlyWhenEnabled() {
        // The widget is placed before the snapshot is stored, so the refresh, not the placement,
        // must draw the feed count 4 into wt_feed.
        int stats = AppHost.placeWidget(StatsWidget.class, R.layout.widget_stats);
        AppHost.storage("bc_widget_snapshot", "{\"babyName\":\"Маша\",\"feed\":4}");

        assertTrue(AppHost.call(app, "1", "WidgetBridge", "refresh", "{}").contains(OK));
        assertEquals("4", AppHost.widgetText(stats, R.id.wt_feed));
        // bc_status_enabled is still unset, so the refresh redraws widgets but posts no status
        // notification.
        assertNull(AppHost.statusNotification());

        // With the flag at "1", the same refresh also posts the notification, whose text is the
        // snapshot's babyName.
        AppHost.storage("bc_status_enabled", "1");
        assertTrue(AppHost.call(app, "2", "WidgetBridge", "refresh", "{}").contains(OK));
        assertEquals("Маша", AppHost.text(AppHost.statusNotification()));
    }

    @Test
    public void enableAndDisableStatusPostAndRemoveNotificationAndAlarm() {
        // enableStatus is checked for three effects: the flag stored as "1", the notification
        // posted, and the first scheduled alarm firing StatusNotification.refreshIntent.
        assertTrue(AppHost.call(app, "1", "WidgetBridge", "enableStatus", "{}").contains(OK));
        assertEquals("1", AppHost.storage("bc_status_enabled"));
        assertNotNull(AppHost.statusNotification());
        assertEquals(StatusNotification.refreshIntent(app), AppHost.alarms().get(0).operation);

        // disableStatus undoes all three: the flag becomes "0" rather than being removed, the
        // notification is gone and no alarm is left.
        assertTrue(AppHost.call(app, "2", "WidgetBridge", "disableStatus", "{}").contains(OK));
        assertEquals("0", AppHost.storage("bc_status_enabled"));
        assertNull(AppHost.statusNotification());
        assertTrue(AppHost.alarms().isEmpty());
    }

    @Test
    public void openBatteryOptimizationOpensItsSettingsElseAppDetails() {
        // By default Robolectric records a started activity without resolving it, so the
        // battery-optimization settings intent counts as opened here.
        assertTrue(AppHost.call(app, "1", "WidgetBridge", "openBatteryOptimization", "{}").contains(OK));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());

        // Where nothing handles the battery settings, the app's details page opens.
        shadowOf(app.getApplication()).checkActivities(true);
        // With checkActivities on, starting an intent that nothing resolves throws, so the plugin
        // must fall back. Only this details intent, carrying the app's package URI, is made
        // resolvable.
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:ru.cydazo.babycare"));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new android.content.pm.ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "AppDetails";
        // The plugin's intent must match this one in action and data for the package manager to
        // resolve it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, settings);
        assertTrue(AppHost.call(app, "2", "WidgetBridge", "openBatteryOptimization", "{}").contains(OK));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:ru.cydazo.babycare", opened.getDataString());
    }

    @Test
    public void audioStartRunsForegroundServiceWithWakeLockAndStopEndsIt() {
        // start only asks Android to start AudioService; Robolectric records the intent instead of
        // running the service, so the test builds the service from that same intent.
        assertTrue(AppHost.call(app, "1", "AudioKeepAlive", "start", "{}").contains(OK));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AudioService.class.getName(), start.getComponent().getClassName());

        // create and startCommand run the service lifecycle by hand; 0 and 1 are the start flags
        // and the start id.
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class, start).create().startCommand(0, 1);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Звук для засыпания играет", AppHost.text(n));
        // getLatestWakeLock gives the last lock created anywhere, here the service's. It must be
        // held while the sound plays and released once the service is destroyed.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // stop is likewise only recorded, so destroy is called by hand to run the teardown that
        // must release the lock.
        assertTrue(AppHost.call(app, "2", "AudioKeepAlive", "stop", "{}").contains(OK));
        assertEquals(AudioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(lock.isHeld());
    }

    @Test
    public void audioStartBeforeAndroid8GoesForegroundWithoutChannel() {
        // SDK_INT is a static field shared across the JVM, so the old value is restored in finally
        // even if building the service throws.
        int sdk = Build.VERSION.SDK_INT;
        // 25 is below API 26, the level where notification channels begin.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            AudioService service = Robolectric.buildService(AudioService.class).create().startCommand(0, 1).get();
            assertNotNull(shadowOf(service).getLastForegroundNotification());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Channels are missing before Android 8, so the service must not touch them there.
        assertNull(app.getSystemService(NotificationManager.class).getNotificationChannel(AudioService.CHANNEL_ID));
    }

    @Test
    public void accelReadingsReachJsListenerUntilStopAccel() {
        // Until a sensor is added, the shadow SensorManager has no accelerometer for startAccel to
        // register on.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowSensors.addSensor(accel);

        // addListener registers callbackId 7 for accel events, so readings must reach JS under 7,
        // not under startAccel's 8.
        AppHost.call(app, "7", "AudioKeepAlive", "addListener", "{\"eventName\":\"accel\"}");
        assertTrue(AppHost.call(app, "8", "AudioKeepAlive", "startAccel", "{}").contains(OK));
        shadowSensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[] {0.5f, -1.25f, 9.75f}).build());
        // Idles the loopers so anything the plugin queued in response reaches the WebView before
        // lastJs is read.
        AppHost.idle();
        String js = AppHost.lastJs(app);
        // The values are exact in binary floating point, so they must appear as 0.5, -1.25 and
        // 9.75 with no rounding noise.
        assertTrue(js, js.contains("\"callbackId\":\"7\"") && js.contains("\"x\":0.5")
                && js.contains("\"y\":-1.25") && js.contains("\"z\":9.75"));

        assertTrue(AppHost.call(app, "9", "AudioKeepAlive", "stopAccel", "{}").contains(OK));
        // stopAccel must unregister every listener it added.
        assertTrue(shadowSensors.getListeners().isEmpty());
    }

    @Test
    public void secureStoreKeepsAllowedValuesEncrypted() {
        // bc_sync_code is a key the store accepts; bc_sync_url further down is refused.
        String set = "{\"key\":\"bc_sync_code\",\"value\":\"secret-code-42\"}";
        assertTrue(AppHost.call(app, "1", "BabySecureStore", "set", set).contains(OK));
        String stored = app.getSharedPreferences("BabyCareSecure", Context.MODE_PRIVATE).getString("bc_sync_code", "");
        // The raw stored string must be non-empty and must not contain the plain value, so the
        // value was not saved as given.
        assertFalse(stored.isEmpty() || stored.contains("secret-code-42"));
        assertTrue(AppHost.call(app, "2", "BabySecureStore", "get", "{\"key\":\"bc_sync_code\"}")
                .contains("\"value\":\"secret-code-42\""));

        // remove deletes the preference entry itself, not just its value.
        assertTrue(AppHost.call(app, "3", "BabySecureStore", "remove", "{\"key\":\"bc_sync_code\"}").contains(OK));
        assertFalse(app.getSharedPreferences("BabyCareSecure", Context.MODE_PRIVATE).contains("bc_sync_code"));

        String rejected = AppHost.call(app, "4", "BabySecureStore", "set", "{\"key\":\"bc_sync_url\",\"value\":\"x\"}");
        // A refused key rejects the call with that message and writes nothing.
        assertTrue(rejected.contains("\"success\":false") && rejected.contains("unsupported secure-store key"));
        assertFalse(app.getSharedPreferences("BabyCareSecure", Context.MODE_PRIVATE).contains("bc_sync_url"));
    }
}
