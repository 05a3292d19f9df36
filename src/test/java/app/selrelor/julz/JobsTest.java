/*
 * Checks the LanClub and DeviceGuard plugins by starting each phone as its own launcher activity
 * in one Robolectric process and driving it only through plugin calls and LanClub message events,
 * as the web layer does. Each phone's events go into its own queue, so a check can wait for the
 * next event or skip ahead to one type. Every controller started is destroyed after each check, so
 * no phone carries over into the next. Several checks also open raw sockets to the host on port
 * 28741 to act as bare or misbehaving phones.
 */
package app.selrelor.julz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The jobs of ../shared/JOBS.md, each called on MainActivity's plugins as the web layer calls them. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
  // The tests' network namespace carries this address on its loopback (see README).
  private static final String HOST = "10.28.74.1";
  /**
   * Controllers of every phone started in this check, for destroyPhones; a check that destroys one
   * itself removes it first so it is not destroyed twice.
   */
  private final List<ActivityController<? extends BridgeActivity>> started = new ArrayList<>();
  /**
   * Each phone's events in arrival order; listeners may run on other threads, and the blocking
   * queue lets the check's thread wait for them.
   */
  private final Map<BridgeActivity, BlockingQueue<JSObject>> events = new HashMap<>();

  @After
  public void destroyPhones() {
    // Runs even when the check fails, so a failed check still leaves no phone running.
    started.forEach(ActivityController::destroy);
  }

  /** Starts a phone from the manifest's launcher entry, listening to LanClub's events. */
  private BridgeActivity phone() throws Exception {
    var app = RuntimeEnvironment.getApplication();
    var launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // The class comes from the manifest's launcher entry, not from a name written here, so
    // asSubclass also checks that the launcher is a BridgeActivity.
    var type = Class.forName(launch.getComponent().getClassName()).asSubclass(BridgeActivity.class);
    var controller = Robolectric.buildActivity(type, launch).setup();
    started.add(controller);
    var phone = controller.get();
    var queue = new LinkedBlockingQueue<JSObject>();
    // Must follow setup(): the stub looks the plugin up by name, and before onCreate there is none
    // to find.
    phone.addListener("LanClub", "message", queue::add);
    events.put(phone, queue);
    return phone;
  }

  private static JSObject call(BridgeActivity phone, String plugin, String method, String options) throws Exception {
    // The ten-second cap makes a call that never resolves fail instead of hanging.
    return phone.call(plugin, method, new JSObject(options)).get(10, TimeUnit.SECONDS);
  }

  private static String refusal(BridgeActivity phone, String plugin, String method, String options) {
    // The stub rejects with an Exception that carries the plugin's message, and the future wraps
    // it in an ExecutionException, so the cause's message is the plugin's own text.
    return assertThrows(ExecutionException.class, () -> call(phone, plugin, method, options)).getCause().getMessage();
  }

  private static void send(BridgeActivity phone, String message) throws Exception {
    // The message is spliced into the options as it is, so it must be JSON in the relaxed form
    // org.json reads, such as single quotes and bare keys.
    call(phone, "LanClub", "send", "{message:" + message + "}");
  }

  /** Phone 0 hosts, the others join it; returns each phone's uid. */
  private String[] club(BridgeActivity... phones) throws Exception {
    var uids = new String[phones.length];
    // The host learns its uid from the host reply; a joiner learns its uid only from its welcome
    // event.
    uids[0] = call(phones[0], "LanClub", "host", "{}").getString("uid");
    for (int i = 1; i < phones.length; i++) {
      // Every joiner dials HOST, so phones[0] must be the only phone hosting.
      call(phones[i], "LanClub", "join", "{ip:'" + HOST + "'}");
      uids[i] = next(phones[i], "welcome").getString("uid");
    }
    return uids;
  }

  private JSObject next(BridgeActivity phone) throws Exception {
    // Waits up to ten seconds for the next event and fails the check if none comes.
    var event = events.get(phone).poll(10, TimeUnit.SECONDS);
    assertNotNull("no event came", event);
    return event;
  }

  private JSObject next(BridgeActivity phone, String type) throws Exception {
    // Discards events of other types on the way, so a later next(phone) never sees them; each wait
    // still has its own ten-second limit.
    for (var event = next(phone); ; event = next(phone)) if (event.getString("type").equals(type)) return event;
  }

  private static String hash(byte[] data) throws Exception {
    var sha = new StringBuilder();
    // b & 255 turns each byte into a value from 0 to 255, which prints as exactly two hex digits.
    for (var b : MessageDigest.getInstance("SHA-1").digest(data)) sha.append(String.format("%02x", b & 255));
    // Keeps the first 16 hex digits, 8 bytes of the digest; the transfer checks compare the
    // plugin's hashes with this form, so both must match.
    return sha.substring(0, 16);
  }

  @Test
  public void startCreatesBothPluginsAndDestroyEndsThem() throws Exception {
    var phone = phone();
    assertTrue(phone instanceof MainActivity);
    assertTrue(phone.getPlugin("DeviceGuard") instanceof DeviceGuardPlugin);
    assertSame(phone, phone.getPlugin("DeviceGuard").getContext());
    assertSame(phone, phone.getPlugin("LanClub").getContext());
    // Hosting opens the club's port, and the loop below expects destroy to release it again.
    club(phone);
    // Removed from started first, so destroyPhones does not destroy it a second time.
    started.remove(0).destroy();
    // The port is free once the host's accept thread has woken from its closed socket.
    for (int i = 0; ; i++) try { new ServerSocket(28741).close(); break; } catch (BindException e) { if (i == 50) throw e; Thread.sleep(20); }
  }

  @Test
  public void checkReadsEachDeveloperSetting() throws Exception {
    var phone = phone();
    var settings = phone.getContentResolver();
    // Settings not set here read false, so each check shows only the one key that is on;
    // adb_enabled is cleared again before the wifi key is tried.
    Settings.Global.putInt(settings, "adb_enabled", 1);
    // Android's org.json keeps insertion order, so the exact string also fixes the key order: adb,
    // wifi, dev.
    assertEquals("{\"adb\":true,\"wifi\":false,\"dev\":false}", call(phone, "DeviceGuard", "check", "{}").toString());
    Settings.Global.putInt(settings, "adb_enabled", 0);
    Settings.Global.putInt(settings, "adb_wifi_enabled", 1);
    assertEquals("{\"adb\":false,\"wifi\":true,\"dev\":false}", call(phone, "DeviceGuard", "check", "{}").toString());
  }

  @Test
  public void openSettingsStartsDeveloperOptionsElseSettings() throws Exception {
    var phone = phone();
    call(phone, "DeviceGuard", "openSettings", "{}");
    // No activity checks are on yet, so the developer-options intent is recorded as started.
    var intent = shadowOf(phone).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, intent.getAction());
    // Only the NEW_TASK bit is checked; other flags may also be set.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    // A device without developer options: only Settings resolves.
    shadowOf(phone.getApplication()).checkActivities(true);
    // With checkActivities on, an intent that no activity resolves cannot start, and only
    // ACTION_SETTINGS gets a resolver, so the second call must fall back to it.
    var settings = new ResolveInfo();
    settings.activityInfo = new ActivityInfo();
    settings.activityInfo.packageName = "com.android.settings";
    settings.activityInfo.name = "Settings";
    shadowOf(phone.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), settings);
    call(phone, "DeviceGuard", "openSettings", "{}");
    assertEquals(Settings.ACTION_SETTINGS, shadowOf(phone).getNextStartedActivity().getAction());
  }

  @Test
  public void hostWelcomesEightPhonesAtMost() throws Exception {
    var host = phone();
    var out = call(host, "LanClub", "host", "{}");
    // The host's uid is the fixed string host, while joiners get 36-character uids.
    assertEquals("host", out.getString("uid"));
    assertTrue(out.getJSONArray("addresses").toString().contains("\"" + HOST + "\""));
    // Names the host's player, so every welcome below lists it.
    send(host, "{type:'player',player:{name:'A'}}");
    // Phones that drop before their welcome is written leave the host welcoming the next ones.
    for (int i = 0; i < 10; i++) {
      // Linger 0 makes close send a reset, so the host loses the phone before or during its
      // welcome and reports left; ten such drops, more than the eight places, show that a dropped
      // phone frees its place.
      try (var gone = new Socket(HOST, 28741)) { gone.setSoLinger(true, 0); }
      next(host, "left");
    }
    var sockets = new ArrayList<Socket>();
    // Nine phones at once: the first eight each read a welcome line, and the ninth is closed with
    // none, so its read gives -1.
    for (int i = 0; i < 9; i++) sockets.add(new Socket(HOST, 28741));
    for (var socket : sockets.subList(0, 8)) {
      var welcome = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
      // The welcome holds a 36-character uid, a numeric hostTime, an empty session and only the
      // host's player at x 0, z 0.
      assertTrue(welcome, welcome.matches("\\{\"type\":\"welcome\",\"uid\":\"[-0-9a-f]{36}\",\"hostTime\":\\d+,"
        + "\"session\":\\{},\"players\":\\[\\{\"name\":\"A\",\"uid\":\"host\",\"x\":0,\"z\":0}]}"));
    }
    assertEquals(-1, sockets.get(8).getInputStream().read());
    for (var socket : sockets) socket.close();
  }

  @Test
  public void joinedPhoneHearsTheHost() throws Exception {
    var host = phone();
    var phone = phone();
    club(host, phone);
    // Two hunts arrive in the order they were sent, with no other event before them, since club()
    // already used up the welcome.
    send(host, "{type:'hunt',n:1}");
    send(host, "{type:'hunt',n:2}");
    assertEquals(1, next(phone).getInt("n"));
    assertEquals(2, next(phone).getInt("n"));
  }

  @Test
  public void callsThatCannotBeCarriedAreRefused() throws Exception {
    var phone = phone();
    // A port suffix, a public address, an octet over 255 and a local address where no one hosts
    // each give their own message; the last one starts with the fixed text and is followed by
    // details.
    assertEquals("Enter the host's local IPv4 address.", refusal(phone, "LanClub", "join", "{ip:'" + HOST + ":80'}"));
    assertEquals("Use a local Wi-Fi or hotspot IP address.", refusal(phone, "LanClub", "join", "{ip:'8.8.8.8'}"));
    assertEquals("Invalid IP address.", refusal(phone, "LanClub", "join", "{ip:'10.28.74.999'}"));
    assertTrue(refusal(phone, "LanClub", "join", "{ip:'" + HOST + "'}").startsWith("Cannot connect."));
    assertEquals("Not connected", refusal(phone, "LanClub", "send", "{message:{type:'chat',text:'hi'}}"));
    // This phone is not connected either, so a missing message is reported before the connection
    // is checked.
    assertEquals("Missing message", refusal(phone, "LanClub", "send", "{}"));
  }

  @Test
  public void rosterListsEachPlayerAndWhoLeft() throws Exception {
    var host = phone();
    var phone = phone();
    var uids = club(host, phone);
    send(host, "{type:'player',player:{name:'A'}}");
    // Each player update gives every phone a snapshot; these first two are used up, so the
    // snapshots below are the ones caused by B's update.
    next(host, "snapshot");
    next(phone, "snapshot");
    send(phone, "{type:'player',player:{name:'B'}}");
    for (var each : List.of(host, phone)) {
      var snapshot = next(each, "snapshot");
      // The snapshot's uid names the phone whose update caused it, and its players list covers
      // everyone named so far.
      assertEquals(uids[1], snapshot.getString("uid"));
      var players = snapshot.getJSONArray("players").toString();
      assertTrue(players, players.contains("{\"name\":\"A\",\"uid\":\"host\",\"x\":0,\"z\":0}"));
      assertTrue(players, players.contains("{\"name\":\"B\",\"uid\":\"" + uids[1] + "\",\"x\":0,\"z\":0}"));
    }
    call(phone, "LanClub", "leave", "{}");
    // A joiner's leave makes the host report left with that phone's uid.
    assertEquals(uids[1], next(host, "left").getString("uid"));
  }

  @Test
  public void playIsBroadcastToEveryPhoneAndSessionKeptForLaterWelcomes() throws Exception {
    var host = phone();
    var phone = phone();
    var uids = club(host, phone);
    send(phone, "{type:'player',player:{name:'B'}}");
    next(host, "snapshot");
    next(phone, "snapshot");
    var types = List.of("move", "chat", "emote", "score", "hunt");
    // Five play messages must reach both phones, the sender included, in the order sent, each
    // stamped with the sender's uid and a positive hostTime.
    send(phone, "{type:'move',x:1.5,z:-2}");
    send(phone, "{type:'chat',text:'hi'}");
    send(phone, "{type:'emote',key:'clap'}");
    send(phone, "{type:'score',score:{points:3},loaded:true}");
    send(phone, "{type:'hunt',n:1}");
    for (var each : List.of(host, phone)) {
      for (var type : types) {
        var event = next(each);
        assertEquals(type, event.getString("type"));
        assertEquals(uids[1], event.getString("uid"));
        assertTrue(event.getLong("hostTime") > 0);
        if (type.equals("move")) assertEquals(1.5, event.getDouble("x"), 0);
        // The score object comes back with at, hb and loadedAt keys, which the score that was sent
        // did not have.
        if (type.equals("score")) assertTrue(event.getJSONObject("score").toString().matches(".*\"at\".*\"hb\".*\"loadedAt\".*"));
      }
    }
    // A session from the host reaches the phone with uid host and is kept, so a phone that joins
    // later finds round 2 in its welcome.
    send(host, "{type:'session',session:{round:2}}");
    assertEquals("host", next(phone, "session").getString("uid"));
    var late = phone();
    call(late, "LanClub", "join", "{ip:'" + HOST + "'}");
    assertEquals(2, next(late, "welcome").getJSONObject("session").getInt("round"));
  }

  @Test
  public void hostDropsWhatBreaksTheClubRules() throws Exception {
    var host = phone();
    var phone = phone();
    club(host, phone);
    // A move sent before any player message is dropped: the host's first event is the snapshot.
    send(phone, "{type:'move',x:1,z:1}");
    send(phone, "{type:'player',player:{name:'B'}}");
    assertEquals("snapshot", next(host).getString("type"));
    // An x of 8.5, the emote key boo, a session from a phone and an unknown type are all dropped,
    // so the host's next event is the chat, cut from 250 characters to 200.
    send(phone, "{type:'move',x:8.5,z:0}");
    send(phone, "{type:'emote',key:'boo'}");
    send(phone, "{type:'session',session:{round:9}}");
    send(phone, "{type:'teleport'}");
    send(phone, "{type:'chat',text:'" + "x".repeat(250) + "'}");
    var chat = next(host);
    assertEquals("chat", chat.getString("type"));
    assertEquals("x".repeat(200), chat.getString("text"));
  }

  @Test
  public void requestReachesTheHostAloneAndAssetRequestEveryoneWithAnAllowedPath() throws Exception {
    var host = phone();
    var phone = phone();
    var uids = club(host, phone);
    // The request reaches only the host, because the phone's next event is the assetRequest, which
    // goes to every phone, the sender included.
    send(phone, "{type:'request',want:'song'}");
    send(phone, "{type:'assetRequest',path:'audio/song.mp3'}");
    var request = next(host);
    assertEquals("request", request.getString("type"));
    assertEquals(uids[1], request.getString("uid"));
    assertEquals("assetRequest", next(host).getString("type"));
    assertEquals("assetRequest", next(phone).getString("type"));
    // A path outside audio/ or one that holds .. makes the host's own send reject; a later valid
    // path still goes out, so hosting carries on.
    assertEquals("LAN connection lost", refusal(host, "LanClub", "send", "{message:{type:'assetRequest',path:'secret/a'}}"));
    assertEquals("LAN connection lost", refusal(host, "LanClub", "send", "{message:{type:'assetRequest',path:'audio/../a'}}"));
    send(host, "{type:'assetRequest',path:'audio/a'}");
    assertEquals("audio/a", next(host).getString("path"));
  }

  @Test
  public void shareAssetReachesEveryPhoneFromTheHostOrAPhone() throws Exception {
    var host = phone();
    var phone = phone();
    var other = phone();
    club(host, phone, other);
    // The file is larger than 262,144 bytes, and the first progress event must already report at
    // least that many bytes received.
    var data = new byte[600_000];
    new Random(7).nextBytes(data);
    // All phones in this process share one files directory, and call paths are relative to its
    // content folder; receivers therefore write this same file, which must still hold the same
    // bytes after both transfers.
    var file = new File(host.getFilesDir(), "content/audio/beat.bin");
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), data);
    var options = "{path:'audio/beat.bin',hash:'" + hash(data) + "'}";
    // First the host shares with both joiners, and then a joiner shares through the host with the
    // other two; each phone other than the sender gets a progress event and then a done event with
    // the same hash.
    for (var sender : List.of(host, phone)) {
      call(sender, "LanClub", "shareAsset", options);
      for (var each : List.of(host, phone, other)) {
        if (each == sender) continue;
        var progress = next(each, "assetProgress");
        assertEquals(600_000, progress.getLong("size"));
        assertTrue(progress.getLong("received") >= 262_144);
        assertEquals(hash(data), next(each, "assetDone").getString("hash"));
      }
    }
    assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    // A path with no file behind it is rejected before anything is sent.
    assertEquals("Asset is unavailable", refusal(host, "LanClub", "shareAsset", "{path:'audio/none.bin',hash:'0'}"));
  }

  @Test
  public void receiverKeepsNoFileWhoseHashOrSizeDiffers() throws Exception {
    var host = phone();
    // The host is alone in its club and is fed hand-written transfer lines over a raw socket that
    // never names a player.
    club(host);
    var file = new File(host.getFilesDir(), "content/audio/x.bin");
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), "old");
    var good = hash("new".getBytes());
    // A transfer is a start line with path, size and hash, one base64 chunk and an end line; the
    // same chunk is used in all three transfers.
    var transfer = "{type:'fileStart',path:'audio/%1$s',size:%2$d,hash:'%3$s'}\n"
      + "{type:'fileChunk',path:'audio/%1$s',data:'bmV3'}\n{type:'fileEnd',path:'audio/%1$s'}\n";
    try (var peer = new Socket(HOST, 28741)) {
      // x.bin is sent first with a wrong hash and then with a wrong size; ok.bin, with size 3 and
      // hash good, is accepted, and its event comes first, so the two rejected transfers produce
      // no event.
      peer.getOutputStream().write((String.format(transfer, "x.bin", 3, "0000000000000000")
        + String.format(transfer, "x.bin", 4, good) + String.format(transfer, "ok.bin", 3, good)).getBytes());
      assertEquals("audio/ok.bin", next(host).getString("path"));
    }
    // Neither rejected transfer touched the file that already existed.
    assertEquals("old", Files.readString(file.toPath()));
  }

  @Test
  public void leaveEndsTheClubAndForgetsIt() throws Exception {
    var host = phone();
    var phone = phone();
    club(host, phone);
    send(phone, "{type:'player',player:{name:'B'}}");
    next(phone, "snapshot");
    send(host, "{type:'session',session:{round:1}}");
    next(phone, "session");
    // The host's leave sends closed to the joined phone.
    call(host, "LanClub", "leave", "{}");
    next(phone, "closed");
    call(host, "LanClub", "host", "{}");
    call(phone, "LanClub", "join", "{ip:'" + HOST + "'}");
    var welcome = next(phone, "welcome");
    // Hosting again starts empty: no players and no session remain from the earlier club.
    assertEquals("[]", welcome.getJSONArray("players").toString());
    assertEquals("{}", welcome.getJSONObject("session").toString());
  }
}
