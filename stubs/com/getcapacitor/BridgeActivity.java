/*
 * Stand-in for Capacitor's bridge (com.getcapacitor), which can't be had here: the activity that
 * holds the plugins. It creates each registered plugin with itself as the context, loads it, and
 * hands its own pause, resume and destroy on. The web layer's side calls a plugin's @PluginMethod
 * by the plugin's @CapacitorPlugin name and the method's name, and receives the plugins' events.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class BridgeActivity extends Activity {

    /** Receives the events that plugins send to the web layer. */
    public interface EventListener {
        void onEvent(String pluginName, String eventName, JSObject data);
    }

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<EventListener> listeners = new ArrayList<>();

    /** Registers a plugin class; call before super.onCreate. */
    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            String name = pluginClass.getAnnotation(CapacitorPlugin.class).name();
            Plugin plugin;
            try {
                plugin = pluginClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plugin " + name, e);
            }
            plugin.attach(this, name);
            plugins.put(name, plugin);
            plugin.load();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (Plugin plugin : plugins.values()) plugin.handleOnPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (Plugin plugin : plugins.values()) plugin.handleOnResume();
    }

    @Override
    protected void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
        super.onDestroy();
    }

    public void addEventListener(EventListener listener) {
        listeners.add(listener);
    }

    void deliverEvent(String pluginName, String eventName, JSObject data) {
        for (EventListener listener : listeners) listener.onEvent(pluginName, eventName, data);
    }

    /**
     * Calls a plugin method as the web layer does, with the options as JSON text, and returns the
     * call, which tells what it resolved or rejected. An unknown plugin or method rejects it.
     */
    public PluginCall callPlugin(String pluginName, String methodName, String optionsJson)
            throws JSONException {
        PluginCall call = new PluginCall(new JSObject(optionsJson));
        Plugin plugin = plugins.get(pluginName);
        Method method = null;
        if (plugin != null) {
            try {
                method = plugin.getClass().getMethod(methodName, PluginCall.class);
            } catch (NoSuchMethodException ignored) {
            }
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject(pluginName + "." + methodName + " is not implemented", null);
            return call;
        }
        try {
            method.invoke(plugin, call);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        }
        return call;
    }
}
