/*
 * Capacitor plugin with two pairs of switches for the web layer. start and stop launch and stop
 * AudioService. startAccel registers this object as an accelerometer listener, and onSensorChanged
 * forwards x, y and z to JavaScript as "accel" events. The SensorManager and Sensor are looked up
 * lazily and kept in fields, so stopAccel and handleOnDestroy can unregister the same listener.
 */
package ru.cydazo.babycare;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// JS-команды start()/stop() поднимают/гасят AudioService.
// startAccel()/stopAccel() включают/выключают отправку в JS событий "accel" с акселерометра.
@CapacitorPlugin(name = "AudioKeepAlive")
public class AudioKeepAlivePlugin extends Plugin implements SensorEventListener {

    private SensorManager sm;
    private Sensor accel;
    /**
     * Wall-clock time of the last forwarded sample; it is used only for throttling in
     * onSensorChanged.
     */
    private long lastEmit = 0;

    @PluginMethod
    public void start(PluginCall call) {
        try {
            Intent i = new Intent(getContext(), AudioService.class);
            // From Android 8, startForegroundService is required, and the service must then
            // promote itself, which AudioService does in onStartCommand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().startForegroundService(i);
            } else {
                getContext().startService(i);
            }
            call.resolve();
        } catch (Exception e) {
            call.reject("start failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        try {
            // Failures are swallowed, so stop always resolves, even when the service is not
            // running.
            getContext().stopService(new Intent(getContext(), AudioService.class));
        } catch (Exception e) {}
        call.resolve();
    }

    @PluginMethod
    public void startAccel(PluginCall call) {
        try {
            if (sm == null) sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            if (accel == null && sm != null) accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // On a device without an accelerometer nothing is registered, yet the call still
            // resolves, so JavaScript gets no events rather than an error.
            if (sm != null && accel != null) sm.registerListener(this, accel, SensorManager.SENSOR_DELAY_GAME);
            call.resolve();
        } catch (Exception e) {
            call.reject("accel start failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stopAccel(PluginCall call) {
        try {
            if (sm != null) sm.unregisterListener(this);
        } catch (Exception e) {}
        call.resolve();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long now = System.currentTimeMillis();
        // Example: samples at 0, 10 and 20 ms forward only the 0 and 20 ms ones, since 10 − 0 is
        // below 18.
        if (now - lastEmit < 18) return; // не чаще ~55 событий/с
        lastEmit = now;
        JSObject data = new JSObject();
        data.put("x", event.values[0]);
        data.put("y", event.values[1]);
        data.put("z", event.values[2]);
        notifyListeners("accel", data);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    protected void handleOnDestroy() {
        try {
            // Unregistering here stops the sensor from delivering to a plugin whose bridge is
            // gone.
            if (sm != null) sm.unregisterListener(this);
        } catch (Exception ignored) {}
        super.handleOnDestroy();
    }
}
