// Stands in for Capacitor's Android runtime, which no registry here serves (see README).
// It holds no WebView: the web layer's part is played by whoever calls call() and addListener().
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> registered = new ArrayList<>();
  private final Map<String, Plugin> plugins = new LinkedHashMap<>();

  public void registerPlugin(Class<? extends Plugin> plugin) {
    registered.add(plugin);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (var type : registered) {
      try {
        var plugin = type.getDeclaredConstructor().newInstance();
        plugin.context = this;
        plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create " + type.getName(), e);
      }
    }
  }

  public Plugin getPlugin(String name) {
    return plugins.get(name);
  }

  /** Runs a call from the web layer: plugin and method by name, with JSON options. */
  public CompletableFuture<JSObject> call(String plugin, String method, JSObject options) {
    var call = new PluginCall(options);
    try {
      var target = plugins.get(plugin);
      var m = target.getClass().getMethod(method, PluginCall.class);
      if (!m.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(method);
      // Runs the method at once on the caller's thread, while Capacitor runs plugin methods on its
      // own background plugin thread.
      m.invoke(target, call);
    } catch (InvocationTargetException e) {
      call.reject(String.valueOf(e.getCause()));
    } catch (Exception e) {
      call.reject("No method " + plugin + "." + method);
    }
    return call.outcome;
  }

  /** A listener of the web layer's for a plugin's events of one name. */
  public void addListener(String plugin, String event, Consumer<JSObject> listener) {
    plugins.get(plugin).addListener(event, listener);
  }

  @Override
  protected void onDestroy() {
    plugins.values().forEach(Plugin::handleOnDestroy);
    super.onDestroy();
  }
}
