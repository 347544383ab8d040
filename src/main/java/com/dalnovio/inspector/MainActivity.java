/*
 * Starts the Capacitor app with the EthernetManager plugin available to its JavaScript.
 */
package com.dalnovio.inspector;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must precede super.onCreate, which builds the bridge from the plugins registered so far.
        registerPlugin(EthernetManagerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
