/*
 * Capacitor plugin exposed to the web layer as "WidgetBridge". Each method passes the plugin's
 * context to WidgetData or StatusNotification and resolves the call without returning data.
 */
package ru.cydazo.babycare;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Bridge с Capacitor-слоем: обновление виджетов и управление постоянным
 * уведомлением со статусом.
 */
@CapacitorPlugin(name = "WidgetBridge")
public class WidgetBridgePlugin extends Plugin {

    /**
     * Update all widgets and, if enabled, the status notification.
     */
    @PluginMethod
    public void refresh(PluginCall call) {
        // Widgets are always redrawn; the notification only if the user enabled it.
        WidgetData.updateAll(getContext());
        StatusNotification.refreshIfEnabled(getContext());
        call.resolve();
    }

    // --- Постоянное уведомление со статусом и кнопками ---

    @PluginMethod
    public void enableStatus(PluginCall call) {
        // Stores the enabled flag, shows the notification and starts the refresh chain.
        StatusNotification.enable(getContext());
        call.resolve();
    }

    @PluginMethod
    public void disableStatus(PluginCall call) {
        StatusNotification.disable(getContext());
        call.resolve();
    }

    @PluginMethod
    public void openBatteryOptimization(PluginCall call) {
        // Открыть настройки оптимизации батареи, при ошибке — страницу приложения.
        Context ctx = getContext();
        boolean opened = false;
        try {
            // If this settings screen cannot be opened, startActivity throws and the app details
            // page is tried instead. If both fail, the call still resolves.
            Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            opened = true;
        } catch (Exception ignored) {
            // Fallback: страница настроек приложения.
        }
        if (!opened) {
            try {
                Intent i = new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + ctx.getPackageName())
                );
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
            } catch (Exception ignored) {
            }
        }
        call.resolve();
    }
}
