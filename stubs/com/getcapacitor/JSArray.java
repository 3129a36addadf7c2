/*
 * Stand-in for Capacitor's bridge (com.getcapacitor), which can't be had here: a JSON array as the
 * plugins read it from a call's options.
 */
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

public class JSArray extends JSONArray {

    public JSArray(String json) throws JSONException {
        super(json);
    }
}
