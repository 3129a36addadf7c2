/*
 * Stand-in for Capacitor's bridge (com.getcapacitor), which can't be had here: one call from the web
 * layer, with its options, and what the plugin resolved or rejected.
 */
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

public class PluginCall {

    private final JSObject data;
    private boolean done;
    private JSObject result;
    private String errorMessage;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    /** The option as a string, or the default when it is missing or not a string. */
    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    /** The option as a number, or null when it is missing or not a number. */
    public Double getDouble(String name) {
        Object value = data.opt(name);
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    /** The option as an array, or null when it is missing or not an array. */
    public JSArray getArray(String name) {
        JSONArray value = data.optJSONArray(name);
        if (value == null) return null;
        try {
            return new JSArray(value.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject value) {
        done = true;
        result = value;
    }

    public void reject(String message, Exception cause) {
        done = true;
        errorMessage = message;
    }

    /** Whether the plugin has resolved or rejected the call. */
    public boolean isDone() {
        return done;
    }

    /** What the call resolved with, or null when it has not resolved. */
    public JSObject getResult() {
        return result;
    }

    /** The message that the call was rejected with, or null when it was not rejected. */
    public String getErrorMessage() {
        return errorMessage;
    }
}
