/*
 * Checks MainActivity's start-up reset of the stored web bundle. The first launch replaces
 * pastVersion with builtin, drops nextVersion, sets builtinUiReset35 in BabyCareNativeMigrations,
 * and clears and reloads the WebView with caching off. A second launch in the same test shares
 * those preferences and must leave newly stored versions alone.
 */
package ru.cydazo.babycare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstLaunchResetsOtaBundleOnceAndReloadsWebView() {
        SharedPreferences web = AppHost.context().getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE);
        // Seeds both versions before the first launch so the reset has values to replace.
        web.edit().putString("pastVersion", "ota-34").putString("nextVersion", "ota-35").commit();

        MainActivity first = AppHost.launch().get();
        assertEquals("", web.getString("serverBasePath", null));
        assertEquals("builtin", web.getString("pastVersion", null));
        assertFalse(web.contains("nextVersion"));
        assertTrue(AppHost.context().getSharedPreferences("BabyCareNativeMigrations", Context.MODE_PRIVATE)
                .getBoolean("builtinUiReset35", false));
        ShadowWebView view = shadowOf(first.getBridge().getWebView());
        assertTrue(view.wasClearCacheCalled());
        assertEquals(1, view.getReloadInvocations());
        assertEquals(WebSettings.LOAD_NO_CACHE, first.getBridge().getWebView().getSettings().getCacheMode());

        // builtinUiReset35 is still set from the first launch, so the reseeded versions must
        // survive. The second WebView is not cleared, not reloaded and not left on LOAD_NO_CACHE,
        // which shows the reset runs once.
        web.edit().putString("pastVersion", "ota-36").putString("nextVersion", "ota-37").commit();
        MainActivity second = AppHost.launch().get();
        assertEquals("ota-36", web.getString("pastVersion", null));
        assertEquals("ota-37", web.getString("nextVersion", null));
        view = shadowOf(second.getBridge().getWebView());
        assertFalse(view.wasClearCacheCalled());
        assertEquals(0, view.getReloadInvocations());
        assertNotEquals(WebSettings.LOAD_NO_CACHE, second.getBridge().getWebView().getSettings().getCacheMode());
    }
}
