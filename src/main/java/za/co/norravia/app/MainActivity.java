package za.co.norravia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The launcher: Capacitor's bridge to the web app, with the SchoolPortal plug-in registered. */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(SchoolPortalPlugin.class);
        super.onCreate(savedInstanceState);
        SchoolPortalPlugin.registerPrivateDevice(this);
    }
}
