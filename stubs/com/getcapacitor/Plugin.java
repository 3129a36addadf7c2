/*
 * Stand-in for Capacitor's bridge (com.getcapacitor), which can't be had here: the base of a plugin,
 * created and loaded by BridgeActivity, whose events reach the web layer through it.
 */
package com.getcapacitor;

import android.content.Context;

public class Plugin {

    private BridgeActivity bridge;
    private String name;

    void attach(BridgeActivity bridge, String name) {
        this.bridge = bridge;
        this.name = name;
    }

    public Context getContext() {
        return bridge;
    }

    /** Called once the plugin is attached to its bridge. */
    public void load() {
    }

    protected void handleOnPause() {
    }

    protected void handleOnResume() {
    }

    protected void handleOnDestroy() {
    }

    /** Sends an event to the web layer's listeners of this plugin. */
    protected void notifyListeners(String eventName, JSObject data) {
        bridge.deliverEvent(name, eventName, data);
    }
}
