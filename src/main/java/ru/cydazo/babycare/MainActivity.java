/*
 * Capacitor host activity. On creation it runs a one-time migration that points Capacitor's stored
 * web-asset settings back to the built-in bundle. It then registers the three native plugins and
 * builds the bridge. Only on the launch that performed the migration does it clear and reload the
 * WebView.
 */
package ru.cydazo.babycare;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    private static final String NATIVE_MIGRATIONS = "BabyCareNativeMigrations";
    private static final String BUILTIN_UI_RESET_35 = "builtinUiReset35";

    /** Однократно сбрасывает старый OTA-бандл, чтобы приложение начинало со встроенного UI. */
    private boolean resetLegacyOtaBundleOnce() {
        SharedPreferences migrations = getSharedPreferences(
            NATIVE_MIGRATIONS,
            MODE_PRIVATE
        );
        // When the flag is already set, returning false also skips the cache clearing in onCreate.
        if (migrations.getBoolean(BUILTIN_UI_RESET_35, false)) return false;
        // commit writes synchronously, so the reset settings are on disk before the bridge starts.
        getSharedPreferences("CapWebViewSettings", MODE_PRIVATE)
            .edit()
            .putString("serverBasePath", "")
            .putString("pastVersion", "builtin")
            .remove("nextVersion")
            .remove("previewFallbackVersion")
            .commit();
        // The flag is written after the settings, so if the process dies between the two commits,
        // the reset simply runs again on the next launch.
        migrations.edit().putBoolean(BUILTIN_UI_RESET_35, true).commit();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean reset = resetLegacyOtaBundleOnce();
        // Плагины регистрируем до super.onCreate.
        registerPlugin(WidgetBridgePlugin.class);
        registerPlugin(AudioKeepAlivePlugin.class);
        registerPlugin(SecureStorePlugin.class);
        super.onCreate(savedInstanceState);
        if (reset && bridge != null && bridge.getWebView() != null) {
            // После сброса отключаем кэш WebView, очищаем его и перезагружаем встроенный UI.
            bridge.getWebView().getSettings().setCacheMode(
                android.webkit.WebSettings.LOAD_NO_CACHE
            );
            bridge.getWebView().clearCache(true);
            bridge.getWebView().clearHistory();
            bridge.getWebView().reload();
        }
    }
}
