// Stand-in for Capacitor's Android library (com.getcapacitor.Bridge), which cannot be had here.
package com.getcapacitor;

import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Holds the loaded plugins, dispatches calls to them and hands their events on. */
public class Bridge {
    /** Receives each event a plugin sends to the web UI. */
    public interface EventListener {
        void onEvent(String pluginId, String eventName, JSObject data);
    }

    private final BridgeActivity activity;
    /**
     * Fixed values; Capacitor reads the scheme and host from the app's config.
     */
    private final CapConfig config = new CapConfig("https", "localhost");
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private EventListener eventListener;

    public Bridge(BridgeActivity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.setBridge(this);
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Unable to create plugin " + pluginClass.getName(), e);
            }
        }
        for (Plugin plugin : plugins.values()) {
            plugin.load();
        }
    }

    public Context getContext() {
        return activity;
    }

    public BridgeActivity getActivity() {
        return activity;
    }

    public CapConfig getConfig() {
        return config;
    }

    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    /** Runs the plugin's @PluginMethod of that name; an unknown plugin or method rejects the call. */
    public void callPluginMethod(String pluginId, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginId);
        if (plugin == null) {
            call.reject("Plugin " + pluginId + " is not registered", "UNIMPLEMENTED");
            return;
        }
        // Runs the method at once on the calling thread; Capacitor posts plugin calls to its own
        // background handler thread.
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) {
                invoke(plugin, method, call);
                return;
            }
        }
        call.reject("Method " + methodName + " is not implemented by " + pluginId, "UNIMPLEMENTED");
    }

    void invoke(Plugin plugin, Method method, PluginCall call) {
        try {
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()));
        } catch (IllegalAccessException e) {
            call.reject(e.toString());
        }
    }

    /**
     * retainUntilConsumed is ignored, so an event with no listener is lost; Capacitor's Plugin
     * keeps such events for the first listener added.
     */
    void triggerEvent(String pluginId, String eventName, JSObject data, boolean retainUntilConsumed) {
        EventListener listener = eventListener;
        if (listener != null) {
            listener.onEvent(pluginId, eventName, data);
        }
    }

    public void onResume() {
        for (Plugin plugin : plugins.values()) plugin.handleOnResume();
    }

    public void onPause() {
        for (Plugin plugin : plugins.values()) plugin.handleOnPause();
    }

    public void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }
}
