// Stand-in for Capacitor's Android library (com.getcapacitor.Plugin), which cannot be had here.
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/** Base class of the app's native plugins. */
public class Plugin {
    protected Bridge bridge;
    private final Set<String> requestedAliases = new HashSet<>();

    public void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public BridgeActivity getActivity() {
        return bridge.getActivity();
    }

    public void load() {}

    protected void handleOnResume() {}

    protected void handleOnPause() {}

    protected void handleOnDestroy() {}

    protected void notifyListeners(String eventName, JSObject data) {
        notifyListeners(eventName, data, false);
    }

    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        bridge.triggerEvent(getClass().getAnnotation(CapacitorPlugin.class).name(), eventName, data, retainUntilConsumed);
    }

    /** The state of every Android permission behind the alias, as the device reports it. */
    public PermissionState getPermissionState(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (!permission.alias().equals(alias)) {
                continue;
            }
            for (String name : permission.strings()) {
                // Never reports prompt-with-rationale, which Capacitor returns when Android says a
                // rationale should be shown.
                if (getContext().checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
                    // Once asked and refused, Capacitor reports denied instead of prompt.
                    return requestedAliases.contains(alias) ? PermissionState.DENIED : PermissionState.PROMPT;
                }
            }
            return PermissionState.GRANTED;
        }
        return null;
    }

    /** Asks for the alias's permissions, then runs the @PermissionCallback method with the call. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        Method callback;
        try {
            callback = getClass().getMethod(callbackName, PluginCall.class);
        } catch (NoSuchMethodException e) {
            call.reject("No permission callback " + callbackName);
            return;
        }
        if (!callback.isAnnotationPresent(PermissionCallback.class)) {
            call.reject("Method " + callbackName + " is not a @PermissionCallback");
            return;
        }
        // No system dialog is shown: the callback sees whatever permissions the test has already
        // set, where Capacitor asks Android first.
        requestedAliases.add(alias);
        // The answer comes back on the main looper, after the request, as Android delivers it.
        new Handler(Looper.getMainLooper()).post(() -> bridge.invoke(this, callback, call));
    }
}
