// Stand-in for Capacitor's Android library (com.getcapacitor.PluginCall), which cannot be had here.
package com.getcapacitor;

import org.json.JSONObject;

/** One call from the web UI: its data, and the way back for its result. */
public class PluginCall {
    /** Receives the outcome of a call: resolved data, or a rejection's message and code. */
    public interface ResultListener {
        void onResult(PluginCall call, boolean resolved, JSObject data, String message, String code);
    }

    private final JSObject data;
    private final ResultListener listener;

    /**
     * pluginId and methodName are not kept, while Capacitor's PluginCall keeps them for
     * getPluginId and getMethodName.
     */
    public PluginCall(String pluginId, String methodName, JSObject data, ResultListener listener) {
        this.data = data;
        this.listener = listener;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public JSObject getObject(String name, JSObject defaultValue) {
        Object value = data.opt(name);
        if (!(value instanceof JSONObject)) {
            return defaultValue;
        }
        try {
            return JSObject.fromJSONObject((JSONObject) value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        listener.onResult(this, true, result, null, null);
    }

    public void reject(String msg) {
        reject(msg, null, null);
    }

    public void reject(String msg, String code) {
        reject(msg, code, null);
    }

    public void reject(String msg, String code, Exception ex) {
        // The exception is dropped, where Capacitor logs it with the rejection.
        listener.onResult(this, false, null, msg, code);
    }
}
