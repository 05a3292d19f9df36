/*
 * A LAN multiplayer session over TCP that exchanges newline-delimited JSON. One device hosts and
 * accepts up to 8 peers, giving each a random id. Others join by typing a private IPv4 address.
 * The host is authoritative: every packet, from a peer's read loop or from its own send, passes
 * through receive. There it is checked, stamped with the sender's uid and broadcast to the peers
 * and to the web layer as message events. A client only forwards its sends and surfaces what
 * arrives. Assets stream as chunked file packets into temp files, checked against a SHA-1 prefix.
 * stop() resets all shared state.
 */
package app.selrelor.julz;

import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "LanClub")
public class LanClubPlugin extends Plugin {
  private static final int PORT = 28741;
  private final ExecutorService jobs = Executors.newCachedThreadPool();
  /**
   * Host only: connected peer sockets keyed by the id sent in their welcome message.
   */
  private final Map<String, Socket> peers = new ConcurrentHashMap<>();
  /**
   * Host only: the latest profile per uid, with x and z updated by move packets. It is sent whole
   * in snapshots and welcomes.
   */
  private final Map<String, JSONObject> players = new ConcurrentHashMap<>();
  private volatile ServerSocket server;
  private volatile Socket client;
  private volatile boolean hosting;
  private JSONObject session = new JSONObject();
  /**
   * Incoming transfers keyed by sender id, ':' and path, so the same path from two senders does
   * not collide.
   */
  private final Map<String, Transfer> transfers = new ConcurrentHashMap<>();

  /**
   * Accepts only the three listed prefixes, with no '..' or backslash and at most 512 chars. The
   * canonical-path check then rejects anything still resolving outside filesDir/content. For
   * example, audio/a.mp3 maps to content/audio/a.mp3.
   */
  private File asset(String path) throws IOException {
    if ((!path.startsWith("3d/sd/Models/") && !path.startsWith("audio/")
      && !path.startsWith("clapmaker_recorded/")) || path.contains("..")
      || path.contains("\\") || path.length() > 512) throw new IOException("Invalid asset path");
    var root = new File(getContext().getFilesDir(), "content");
    var f = new File(root, path);
    if (!f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) throw new IOException("Invalid asset path");
    return f;
  }

  /**
   * The path is validated before the type is looked at, so a bad path throws for every packet
   * type.
   */
  private void assetPacket(JSONObject p, String peer) throws Exception {
    var path = p.getString("path");
    var key = peer + ":" + path;
    var type = p.getString("type");
    var destination = asset(path);
    if (type.equals("fileStart")) {
      var size = p.getLong("size");
      // A negative size, a size over 33,554,432 bytes, or a 17th open transfer is dropped
      // silently.
      if (size < 0 || size > 33_554_432L || transfers.size() >= 16) return;
      var t = new Transfer();
      t.destination = destination;
      t.hash = p.getString("hash");
      t.size = size;
      destination.getParentFile().mkdirs();
      // The temp file sits in the destination directory, so the final rename stays inside one
      // directory.
      t.temp = File.createTempFile("lan-", ".part", destination.getParentFile());
      t.out = new FileOutputStream(t.temp);
      t.digest = MessageDigest.getInstance("SHA-1");
      var old = transfers.put(key, t);
      // A restart by the same sender for the same path discards the earlier partial file.
      if (old != null) { old.out.close(); old.temp.delete(); }
      return;
    }
    var t = transfers.get(key);
    // Chunks or ends with no matching start are ignored.
    if (t == null) return;
    if (type.equals("fileChunk")) {
      var data = Base64.decode(p.getString("data"), Base64.NO_WRAP);
      // Throwing here ends the connection when called from a read loop.
      if (data.length > 12_000 || t.received + data.length > t.size) throw new IOException("Invalid asset chunk");
      var previous = t.received;
      t.out.write(data);
      t.digest.update(data);
      t.received += data.length;
      // Fires each time received crosses a 262,144-byte boundary. Going from 250,000 to 262,000
      // gives 0 and 0, so no event. Going from 262,000 to 274,000 gives 0 and 1, so one event.
      if (previous / 262_144 != t.received / 262_144)
        event(new JSONObject().put("type", "assetProgress").put("path", path).put("received", t.received).put("size", t.size));
    } else if (type.equals("fileEnd")) {
      transfers.remove(key);
      t.out.close();
      var sha = new StringBuilder();
      // b & 255 turns the signed byte into 0..255, so it prints as two hex digits.
      for (var b : t.digest.digest()) sha.append(String.format("%02x", b & 255));
      // The announced hash is the first 16 hex digits of the SHA-1.
      if (t.received != t.size || !sha.substring(0, 16).equals(t.hash)) {
        // A short file or a wrong hash leaves any existing destination untouched.
        t.temp.delete();
        return;
      }
      if (t.destination.exists()) t.destination.delete();
      // If the rename fails, no assetDone event is sent.
      if (t.temp.renameTo(t.destination))
        event(new JSONObject().put("type", "assetDone").put("path", path).put("hash", t.hash));
    }
  }

  /**
   * Sends to every peer except the originating id, so "" sends to all. Closing a failing socket
   * makes its read loop end and clean up.
   */
  private void relayFile(JSONObject p, String from) {
    peers.forEach((id, peer) -> {
      if (!id.equals(from)) try { write(peer, p); } catch (IOException ignored) { closeSocket(peer); }
    });
  }

  /**
   * A host sends the file to all peers. A client sends it only to the host, which stores and
   * relays it. Chunking stops once stop() has bumped the generation.
   */
  @PluginMethod
  public void shareAsset(PluginCall call) {
    var path = call.getString("path", "");
    var hash = call.getString("hash", "");
    var generation = this.generation;
    jobs.execute(() -> {
      try {
        var f = asset(path);
        if (!f.exists() || f.length() > 33_554_432L) {
          call.reject("Asset is unavailable");
          return;
        }
        var start = new JSONObject().put("type", "fileStart").put("path", path)
          .put("hash", hash).put("size", f.length());
        // The host's own share skips assetPacket, so the host writes no copy of what it sends.
        if (hosting) relayFile(start, ""); else write(client, start);
        try (var in = new FileInputStream(f)) {
          // Raw chunks of 12,000 bytes match the receiver's per-chunk limit.
          var buffer = new byte[12_000];
          int n;
          while (this.generation == generation && (n = in.read(buffer)) != -1) {
            var chunk = new JSONObject().put("type", "fileChunk").put("path", path)
              .put("data", Base64.encodeToString(buffer, 0, n, Base64.NO_WRAP));
            if (hosting) relayFile(chunk, ""); else write(client, chunk);
          }
        }
        var end = new JSONObject().put("type", "fileEnd").put("path", path);
        if (hosting) relayFile(end, ""); else write(client, end);
        call.resolve();
      } catch (Exception e) {
        call.reject("Asset transfer interrupted");
      }
    });
  }

  private void event(JSONObject o) {
    try { notifyListeners("message", new JSObject(o.toString())); } catch (JSONException ignored) {}
  }
  private JSONObject message(String type, String uid) throws JSONException {
    return new JSONObject().put("type", type).put("uid", uid);
  }
  /**
   * Frames each message as one UTF-8 JSON line. Locking on the socket keeps lines written by
   * concurrent threads, such as a relay and a broadcast, from interleaving.
   */
  private void write(Socket socket, JSONObject o) throws IOException {
    synchronized (socket) {
      socket.getOutputStream().write((o.toString() + "\n").getBytes("UTF-8"));
      socket.getOutputStream().flush();
    }
  }
  /**
   * Host side: stamps the host clock, shows the message locally, then sends it to every peer,
   * including the sender.
   */
  private void broadcast(JSONObject o) {
    try { o.put("hostTime", System.currentTimeMillis()); } catch (JSONException ignored) {}
    event(o);
    peers.forEach((id, s) -> { try { write(s, o); } catch (IOException e) { closeSocket(s); } });
  }

  /**
   * Synchronized so the player map and session change one packet at a time, whichever thread
   * delivers it.
   */
  private synchronized void receive(JSONObject p, String playerId) throws Exception {
    var type = p.optString("type");
    if (type.startsWith("file")) {
      // The source field lets clients key the transfer by the original sender rather than by the
      // host.
      p.put("source", playerId);
      assetPacket(p, playerId);
      relayFile(p, playerId);
      return;
    }
    if (type.equals("ping")) return;
    // Unknown types are dropped. uid is then overwritten, so it always names the connection the
    // packet came from.
    if (!Arrays.asList("player", "move", "chat", "emote", "request", "session", "score", "assetRequest", "hunt").contains(type)) return;
    p.put("uid", playerId);
    if (type.equals("session")) {
      if (!playerId.equals("host")) return;
      session = p.getJSONObject("session");
      broadcast(p);
      return;
    }
    if (type.equals("request")) { event(p); return; }
    // asset() throws on a bad path, so only valid paths are broadcast.
    if (type.equals("assetRequest")) { asset(p.getString("path")); broadcast(p); return; }
    if (type.equals("score")) {
      var score = p.getJSONObject("score");
      var now = System.currentTimeMillis();
      // Timestamps come from the host clock, replacing any values the client sent.
      score.put("at", now).put("hb", now);
      if (p.optBoolean("loaded")) score.put("loadedAt", now);
      broadcast(p);
      return;
    }
    if (type.equals("hunt")) { broadcast(p); return; }
    if (type.equals("player")) {
      var profile = p.optJSONObject("player");
      // Profiles over 20,000 chars of JSON are ignored. An accepted profile starts at the origin,
      // and the full snapshot goes to everyone.
      if (profile == null || profile.toString().length() > 20_000) return;
      profile.put("uid", playerId).put("x", 0).put("z", 0);
      players.put(playerId, profile);
      broadcast(message("snapshot", playerId).put("players", new JSONArray(players.values())));
    } else if (type.equals("move")) {
      var x = p.optDouble("x", 0);
      var z = p.optDouble("z", 0);
      // Moves must be finite and within ±8 on each axis, and come from a player that has sent a
      // profile.
      if (!Double.isFinite(x) || !Double.isFinite(z) || Math.abs(x) > 8 || Math.abs(z) > 8) return;
      var player = players.get(playerId);
      if (player == null) return;
      player.put("x", x).put("z", z);
      broadcast(p);
    } else if (players.containsKey(playerId)) {
      if (type.equals("chat")) p.put("text", p.optString("text").substring(0, Math.min(200, p.optString("text").length())));
      if (type.equals("emote") && !Arrays.asList("hi", "clap", "love", "dance").contains(p.optString("key"))) return;
      broadcast(p);
    }
  }

  // Bumped by stop() so that workers of an earlier session end.
  private volatile int generation;
  /**
   * Reads one byte at a time until a newline. A line over 32,768 bytes throws. On a client, file
   * packets are stored under their source and everything else goes to the web layer.
   */
  private void read(Socket socket, String playerId, int generation, boolean asHost) {
    jobs.execute(() -> {
      try {
        // Twelve seconds with no byte ends the connection. The host discards ping packets, which
        // can keep a quiet link alive.
        socket.setSoTimeout(12_000);
        var input = socket.getInputStream();
        var line = new ByteArrayOutputStream();
        while (this.generation == generation) {
          var b = input.read();
          if (b == -1) break;
          if (b == '\n') {
            var o = new JSONObject(line.toString("UTF-8"));
            line.reset();
            if (asHost) receive(o, playerId);
            else if (o.optString("type").startsWith("file")) assetPacket(o, o.optString("source", "host"));
            else event(o);
          } else if (line.size() < 32_768) line.write(b);
          else throw new IOException("Message too large");
        }
      } catch (Exception ignored) {
      } finally {
        closeSocket(socket);
        // If a newer session has started, the shared maps belong to it and must not be touched.
        if (this.generation != generation) return;
        // A host drops only the leaving peer's partial transfers. A client drops all of them,
        // since every transfer came through the host.
        transfers.forEach((key, t) -> { if (asHost && !key.startsWith(playerId + ":")) return;
          transfers.remove(key); try { t.out.close(); } catch (Exception ignored) {} t.temp.delete(); });
        try {
          if (asHost) {
            peers.remove(playerId);
            players.remove(playerId);
            broadcast(message("left", playerId));
          } else {
            client = null;
            event(message("closed", playerId));
          }
        } catch (JSONException ignored) {}
      }
    });
  }

  /**
   * Resolves with uid "host" and the site-local IPv4 addresses that joiners can type in.
   */
  @PluginMethod
  public void host(PluginCall call) {
    stop();
    int generation = this.generation;
    jobs.execute(() -> {
      try {
        server = new ServerSocket(PORT);
        hosting = true;
        JSArray addresses = new JSArray();
        for (var it = NetworkInterface.getNetworkInterfaces(); it.hasMoreElements();)
          for (var addr = it.nextElement().getInetAddresses(); addr.hasMoreElements();) {
            var a = addr.nextElement();
            if (a instanceof Inet4Address && !a.isLoopbackAddress() && a.isSiteLocalAddress())
              addresses.put(a.getHostAddress());
          }
        call.resolve(new JSObject().put("uid", "host").put("addresses", addresses));
        // The loop ends when stop() closes the server, which makes accept throw.
        while (this.generation == generation) {
          Socket peer = server.accept();
          // A ninth connection is closed at once.
          if (peers.size() >= 8) { peer.close(); continue; }
          peer.setTcpNoDelay(true);
          String id = UUID.randomUUID().toString();
          peers.put(id, peer);
          // The welcome gives the newcomer its id, the host clock, the session and the current
          // players.
          try { write(peer, message("welcome", id)
            .put("hostTime", System.currentTimeMillis())
            .put("session", session).put("players", new JSONArray(players.values()))); }
          catch (IOException e) { closeSocket(peer); }
          read(peer, id, generation, true);
        }
      } catch (Exception e) {
        // hosting is still false when binding the port fails, so that failure rejects the call.
        if (!hosting) call.reject("Cannot host LAN club: " + e.getMessage());
      }
    });
  }

  @PluginMethod
  public void join(PluginCall call) {
    var ip = call.getString("ip", "").trim();
    if (!ip.matches("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}")) { call.reject("Enter the host's local IPv4 address."); return; }
    try { if (!InetAddress.getByName(ip).isSiteLocalAddress()) { call.reject("Use a local Wi-Fi or hotspot IP address."); return; } }
    catch (Exception e) { call.reject("Invalid IP address."); return; }
    stop();
    int generation = this.generation;
    jobs.execute(() -> {
      Socket socket = new Socket();
      try {
        socket.connect(new InetSocketAddress(ip, PORT), 6_000);
        socket.setTcpNoDelay(true);
        // A leave or a new session during the 6 s connect makes this socket stale.
        if (this.generation != generation) { socket.close(); call.reject("Connection cancelled."); return; }
        client = socket;
        read(socket, "", generation, false);
        call.resolve();
      } catch (Exception e) {
        closeSocket(socket);
        call.reject("Cannot connect. Check the host IP and connect both phones to the same Wi-Fi or hotspot.");
      }
    });
  }

  @PluginMethod
  public void send(PluginCall call) {
    var message = call.getObject("message");
    if (message == null) { call.reject("Missing message"); return; }
    try {
      // The host applies its own message through receive as uid "host". A client writes the raw
      // message for the host to check.
      if (hosting) receive(new JSONObject(message.toString()), "host");
      else {
        if (client == null) { call.reject("Not connected"); return; }
        write(client, message);
      }
      call.resolve();
    } catch (Exception e) { call.reject("LAN connection lost"); }
  }

  @PluginMethod
  public void leave(PluginCall call) { stop(); call.resolve(); }

  private void closeSocket(Socket socket) {
    if (socket != null) try { socket.close(); } catch (IOException ignored) {}
  }

  private void stop() {
    // Bumping the generation first makes every older loop skip its cleanup when its socket closes
    // below.
    generation++;
    hosting = false;
    try { if (server != null) server.close(); } catch (IOException ignored) {}
    server = null;
    closeSocket(client);
    client = null;
    peers.values().forEach(this::closeSocket);
    peers.clear();
    players.clear();
    session = new JSONObject();
    transfers.values().forEach(t -> { try { t.out.close(); } catch (Exception ignored) {} t.temp.delete(); });
    transfers.clear();
  }

  @Override
  protected void handleOnDestroy() { stop(); jobs.shutdownNow(); }

  /**
   * One incoming file: temp file, open stream, running SHA-1, bytes so far, announced size and
   * hash prefix.
   */
  private static class Transfer {
    File temp; File destination; OutputStream out; MessageDigest digest; long received; long size; String hash;
  }
}
