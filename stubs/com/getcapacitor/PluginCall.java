// Stands in for Capacitor's Android runtime, which no registry here serves (see README).
package com.getcapacitor;

import java.util.concurrent.CompletableFuture;

import org.json.JSONException;

/** One call from the web layer: its options, and the outcome that the caller waits for. */
public class PluginCall {
  final CompletableFuture<JSObject> outcome = new CompletableFuture<>();
  private final JSObject options;

  PluginCall(JSObject options) {
    this.options = options;
  }

  public String getString(String key, String defaultValue) {
    return options.opt(key) instanceof String s ? s : defaultValue;
  }

  public JSObject getObject(String key) {
    var o = options.optJSONObject(key);
    try {
      return o == null ? null : new JSObject(o.toString());
    } catch (JSONException e) {
      return null;
    }
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject data) {
    outcome.complete(data);
  }

  public void reject(String message) {
    outcome.completeExceptionally(new Exception(message));
  }
}
