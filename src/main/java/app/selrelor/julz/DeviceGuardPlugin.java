/*
 * Capacitor plugin that reports whether USB debugging, wireless debugging and developer options
 * are on, as three booleans, and opens the developer settings screen so the user can change them.
 */
package app.selrelor.julz;

import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "DeviceGuard")
public class DeviceGuardPlugin extends Plugin {
  @PluginMethod
  public void check(PluginCall call) {
    var r = getContext().getContentResolver();
    var out = new JSObject();
    out.put("adb", Settings.Global.getInt(r, Settings.Global.ADB_ENABLED, 0) == 1);
    // Wireless debugging is read by its raw key string. A setting that is absent falls back to 0
    // and so reports false.
    out.put("wifi", Settings.Global.getInt(r, "adb_wifi_enabled", 0) == 1);
    out.put("dev", Settings.Global.getInt(r, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1);
    call.resolve(out);
  }
  @PluginMethod
  public void openSettings(PluginCall call) {
    try {
      var i = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(i);
    } catch (Exception e) {
      // If the development settings screen cannot be started, the general settings screen opens
      // instead. A failure there too leaves the call unresolved.
      var i = new Intent(Settings.ACTION_SETTINGS);
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(i);
    }
    call.resolve();
  }
}
