/*
 * Capacitor plugin that exposes SecureStore to JavaScript as get, set and remove, limited to two
 * fixed key names. Each method first calls validKey, which rejects the call and returns null for
 * any other name. In that case the method stops, since the call is already settled. Otherwise it
 * runs the SecureStore operation and resolves, or rejects with the caught error.
 */
package ru.cydazo.babycare;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@CapacitorPlugin(name = "BabySecureStore")
public class SecureStorePlugin extends Plugin {

    private static final Set<String> ALLOWED_KEYS = new HashSet<>(Arrays.asList(
        "bc_sync_code",
        "bc_guest_codes"
    ));

    static boolean isAllowedKey(String name) {
        return name != null && ALLOWED_KEYS.contains(name);
    }

    private String validKey(PluginCall call) {
        // A missing "key" becomes "", which is not in the set, so the call is rejected.
        String name = call.getString("key", "");
        if (!isAllowedKey(name)) {
            call.reject("unsupported secure-store key");
            return null;
        }
        return name;
    }

    @PluginMethod
    public void get(PluginCall call) {
        String key = validKey(call);
        if (key == null) return;
        try {
            JSObject result = new JSObject();
            // For a name that was never written, SecureStore.get returns null.
            result.put("value", SecureStore.get(getContext(), key));
            call.resolve(result);
        } catch (Exception error) {
            call.reject("secure read failed", error);
        }
    }

    @PluginMethod
    public void set(PluginCall call) {
        String key = validKey(call);
        if (key == null) return;
        // A missing "value" is encrypted and stored as the empty string rather than rejected.
        String value = call.getString("value", "");
        try {
            SecureStore.put(getContext(), key, value);
            call.resolve();
        } catch (Exception error) {
            call.reject("secure write failed", error);
        }
    }

    @PluginMethod
    public void remove(PluginCall call) {
        String key = validKey(call);
        if (key == null) return;
        try {
            SecureStore.remove(getContext(), key);
            call.resolve();
        } catch (Exception error) {
            call.reject("secure removal failed", error);
        }
    }
}
