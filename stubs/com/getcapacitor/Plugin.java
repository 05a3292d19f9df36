// Stands in for Capacitor's Android runtime, which no registry here serves (see README).
package com.getcapacitor;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Plugin {
  Context context;
  final Map<String, List<Consumer<JSObject>>> listeners = new ConcurrentHashMap<>();

  public Context getContext() {
    return context;
  }

  void addListener(String event, Consumer<JSObject> listener) {
    listeners.computeIfAbsent(event, e -> new CopyOnWriteArrayList<>()).add(listener);
  }

  protected void notifyListeners(String event, JSObject data) {
    // Calls Java listeners directly on this thread; Capacitor sends events to the WebView.
    listeners.getOrDefault(event, List.of()).forEach(l -> l.accept(data));
  }

  protected void handleOnDestroy() {}
}
