/*
 * Runs two phones through one LanClub session: A hosts, B joins A's first reported address, both
 * name a player, B chats, A checks developer settings, and then both leave. Every call's options
 * and reply, and every LanClub message event, is printed with the phone's label. Nothing is
 * asserted, so only a failed or overdue call stops the run.
 */
package app.selrelor.julz;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's example: the web layer's part for two phones, printing each reply and event. */
@RunWith(RobolectricTestRunner.class)
public class Example {
  private static BridgeActivity phone(String name) {
    // setup() runs onCreate, where the plugins are built, so the listener can be added on the next
    // line.
    var phone = Robolectric.buildActivity(MainActivity.class).setup().get();
    phone.addListener("LanClub", "message", event -> System.out.println(name + " event " + event));
    return phone;
  }

  private static JSObject call(String name, BridgeActivity phone, String plugin, String method, String options)
      throws Exception {
    // A rejected call surfaces from get() as an ExecutionException, and a reply that takes more
    // than ten seconds as a TimeoutException; either ends the run.
    var reply = phone.call(plugin, method, new JSObject(options)).get(10, TimeUnit.SECONDS);
    System.out.println(name + " " + plugin + "." + method + " " + options + " -> " + reply);
    return reply;
  }

  @Test
  public void twoPhones() throws Exception {
    var a = phone("A");
    var b = phone("B");
    // The host's reply lists its addresses, and B dials the first one.
    var ip = call("A", a, "LanClub", "host", "{}").getJSONArray("addresses").getString(0);
    call("B", b, "LanClub", "join", "{ip:'" + ip + "'}");
    call("A", a, "LanClub", "send", "{message:{type:'player',player:{name:'Ann'}}}");
    call("B", b, "LanClub", "send", "{message:{type:'player',player:{name:'Ben'}}}");
    call("B", b, "LanClub", "send", "{message:{type:'chat',text:'hello'}}");
    call("A", a, "DeviceGuard", "check", "{}");
    Thread.sleep(500); // the last events arrive
    call("B", b, "LanClub", "leave", "{}");
    call("A", a, "LanClub", "leave", "{}");
  }
}
