/*
 * Starts the Capacitor bridge activity with the LinkGuard and SaveFile plugins, which are
 * registered before super.onCreate builds the bridge.
 */
package org.landavel.steuertool;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    registerPlugin(LinkGuardPlugin.class);
    registerPlugin(SaveFilePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
