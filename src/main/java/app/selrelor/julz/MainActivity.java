/*
 * Registers the LanClub and DeviceGuard plugins, which must precede super.onCreate so the bridge
 * creates both.
 */
package app.selrelor.julz;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    registerPlugin(LanClubPlugin.class);
    registerPlugin(DeviceGuardPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
