// The start: Android's part (Robolectric hosts the app) and React Native's bridge part (JS calls read from
// standard input) around the app, and no more. Run it as the README says.
package app.shell.start;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import app.shell.MainActivity;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * Boots MainApplication, launches MainActivity, prints its view tree and the native modules with
 * their constants, then reads calls such as {@code ShellDiscreet.set [true]}, one a line, invokes
 * the {@code @ReactMethod} with a Promise and prints what it settles to. {@code back} presses the
 * hardware back key, {@code wait MS} lets that much time pass, end of input quits.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class Start {
  public static void main(String[] args) {
    Result result = new JUnitCore().run(Start.class);
    for (Failure f : result.getFailures()) System.err.println(f.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    printTree(activity.getWindow().getDecorView(), "");
    ReactContext react = ((ReactApplication) activity.getApplication()).getReactHost().getCurrentReactContext();
    for (NativeModule m : react.getNativeModules()) {
      System.out.println("module " + m.getName() + " " + ((ReactContextBaseJavaModule) m).getConstants());
    }
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
      line = line.trim();
      if (line.isEmpty()) continue;
      String[] parts = line.split("\\s+", 2);
      if (parts[0].equals("back")) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(0);
        System.out.println("back => moved to back " + Shadows.shadowOf(activity).isTaskMovedToBack()
            + ", finishing " + activity.isFinishing());
      } else if (parts[0].equals("wait")) {
        idle(Long.parseLong(parts[1]));
      } else {
        try {
          System.out.println(line + " => " + call(react, parts[0], new JSONArray(parts.length > 1 ? parts[1] : "[]")));
        } catch (Exception e) {
          System.out.println(line + " => error " + e);
        }
      }
    }
  }

  private static void printTree(View v, String indent) {
    String name = v instanceof ReactRootView ? " \"" + ((ReactRootView) v).getJSModuleName() + "\"" : "";
    System.out.println(indent + v.getClass().getName() + name + " " + v.getWidth() + "x" + v.getHeight());
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTree(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
  }

  /** Runs the main looper for that many milliseconds, as the device's clock would. */
  private static void idle(long ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    do {
      Shadows.shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
      Thread.sleep(10);
    } while (System.currentTimeMillis() < end);
  }

  private static String call(ReactContext react, String target, JSONArray args) throws Exception {
    int dot = target.lastIndexOf('.');
    NativeModule module = react.getNativeModule(target.substring(0, dot));
    if (module == null) return "error no module " + target.substring(0, dot);
    for (Method m : module.getClass().getMethods()) {
      if (!m.getName().equals(target.substring(dot + 1)) || !m.isAnnotationPresent(ReactMethod.class)) continue;
      Class<?>[] types = m.getParameterTypes();
      Object[] values = new Object[types.length];
      RecordingPromise promise = new RecordingPromise();
      for (int i = 0, a = 0; i < types.length; i++) {
        values[i] = types[i] == Promise.class ? promise : fromJson(args.opt(a++), types[i]);
      }
      m.invoke(module, values);
      if (types.length == 0 || types[types.length - 1] != Promise.class) {
        idle(0);
        return "ok";
      }
      for (int waited = 0; !promise.settled() && waited < 60_000; waited += 10) idle(0);
      return promise.toString();
    }
    return "error no @ReactMethod " + target;
  }

  private static Object fromJson(Object json, Class<?> type) {
    if (json == null || json == JSONObject.NULL) return null;
    if (type == ReadableMap.class) return JavaOnlyMap.from(toMap((JSONObject) json));
    if (type == ReadableArray.class) return JavaOnlyArray.from(toList((JSONArray) json));
    if (type == double.class) return ((Number) json).doubleValue();
    return json;
  }

  private static Map<String, Object> toMap(JSONObject o) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
      String k = keys.next();
      map.put(k, o.isNull(k) ? null : o.opt(k));
    }
    return map;
  }

  private static List<Object> toList(JSONArray a) {
    List<Object> list = new ArrayList<>();
    for (int i = 0; i < a.length(); i++) list.add(a.opt(i));
    return list;
  }
}
