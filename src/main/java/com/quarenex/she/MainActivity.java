/*
 * Starts the Capacitor bridge activity with five custom plugins registered, the floating chat
 * plugin among them, so the web UI can call them.
 */
package com.quarenex.she;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before the bridge is created in super.onCreate.
        registerPlugin(AlipayWelcomePlugin.class);
        registerPlugin(EpicStorePlugin.class);
        registerPlugin(MobileSpeechRecognitionPlugin.class);
        registerPlugin(MyClawPlugin.class);
        registerPlugin(FloatingChatPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
