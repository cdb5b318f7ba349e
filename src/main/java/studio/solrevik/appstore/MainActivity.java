/*
 * Registers the store plugin before super.onCreate builds the Capacitor bridge, then re-enqueues
 * any saved periodic update check.
 */
package studio.solrevik.appstore;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(ItszAppStorePlugin.class);
        super.onCreate(savedInstanceState);
        AppStoreUpdateWorker.restoreSchedule(this);
    }
}
