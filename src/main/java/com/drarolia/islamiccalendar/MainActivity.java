/*
 * The app's main screen: the bridge activity that holds the web layer, with the adhan and compass
 * plugins registered. Tapping the next-alarm info of an armed adhan opens it too.
 */
package com.drarolia.islamiccalendar;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before the bridge starts, which creates and loads them.
        registerPlugin(AdhanPlugin.class);
        registerPlugin(CompassPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
