// The start: Android's part (Robolectric hosts the app) and React Native's bridge part (JS calls read from
// standard input) around the app, and no more. Run it as the README says.
package app.shell.start;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import app.shell.MainActivity;

import com.brentvatne.exoplayer.ReactExoplayerView;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;

/**
 * Boots MainApplication, launches MainActivity, prints its view tree and the native modules with
 * their constants, then reads calls such as {@code ShellDiscreet.set [true]}, one a line, invokes
 * the {@code @ReactMethod} with a Promise and prints what it settles to. {@code back} presses the
 * hardware back key, {@code wait MS} lets that much time pass, {@code video URL [headers]} plays a
 * URL as the JS {@code <Video>} view would, end of input quits. As Android would, it runs the
 * services that the app starts and stops, and prints what the device shows in answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class Start {
  private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
  private Map<Integer, String> notifications = new TreeMap<>();
  private int startId;
  private MainActivity activity;
  private boolean finishing;
  private boolean killed;
  private ReactExoplayerView player;

  public static void main(String[] args) {
    Result result = new JUnitCore().run(Start.class);
    for (Failure f : result.getFailures()) System.err.println(f.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    printTree(activity.getWindow().getDecorView(), "");
    ReactContext react = ((ReactApplication) activity.getApplication()).getReactHost().getCurrentReactContext();
    for (NativeModule m : react.getNativeModules()) {
      System.out.println("module " + m.getName() + " " + ((ReactContextBaseJavaModule) m).getConstants());
    }
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; !killed && (line = in.readLine()) != null; ) {
      line = line.trim();
      if (line.isEmpty()) continue;
      String[] parts = line.split("\\s+", 2);
      if (parts[0].equals("back")) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        step();
        System.out.println("back => moved to back " + Shadows.shadowOf(activity).isTaskMovedToBack()
            + ", finishing " + activity.isFinishing());
      } else if (parts[0].equals("wait")) {
        idle(Long.parseLong(parts[1]));
      } else if (parts[0].equals("video")) {
        video(parts[1]);
      } else {
        try {
          System.out.println(line + " => " + call(react, parts[0], new JSONArray(parts.length > 1 ? parts[1] : "[]")));
        } catch (Exception e) {
          System.out.println(line + " => error " + e);
        }
      }
      idle(0);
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
  private void idle(long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    do {
      step();
      device();
    } while (!killed && System.currentTimeMillis() < end);
  }

  /** Runs the main looper for 10 ms. */
  private static void step() throws InterruptedException {
    Shadows.shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
    Thread.sleep(10);
  }

  /** Android's part: runs the services that the app started or stopped, and prints what the device shows. */
  private void device() throws Exception {
    Application app = activity.getApplication();
    ShadowApplication shadow = Shadows.shadowOf(app);
    for (Intent i; (i = shadow.getNextStartedService()) != null; ) {
      ServiceController<? extends Service> service = services.get(i.getComponent());
      if (service == null) {
        service = Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create();
        services.put(i.getComponent(), service);
      }
      service.withIntent(i).startCommand(0, ++startId);
    }
    for (Intent i; (i = shadow.getNextStoppedService()) != null; ) {
      ServiceController<? extends Service> service = services.remove(i.getComponent());
      if (service != null) service.destroy();
    }
    for (Intent i; (i = shadow.getNextStartedActivity()) != null; ) {
      System.out.println("activity started: " + i.getAction() + " " + i.getData() + " " + i.getType());
    }
    Map<Integer, String> shown = new TreeMap<>();
    for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
      Notification x = n.getNotification();
      shown.put(n.getId(), "[" + x.getChannelId() + "] \"" + x.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" progress "
          + (x.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE) ? "indeterminate"
              : x.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + x.extras.getInt(Notification.EXTRA_PROGRESS_MAX)));
    }
    for (Map.Entry<Integer, String> n : shown.entrySet()) {
      String before = notifications.get(n.getKey());
      if (!n.getValue().equals(before)) {
        System.out.println("notification " + n.getKey() + (before == null ? " posted " : " changed ") + n.getValue());
      }
    }
    for (Integer id : notifications.keySet()) {
      if (!shown.containsKey(id)) System.out.println("notification " + id + " removed");
    }
    notifications = shown;
    if (!finishing && activity.isFinishing()) System.out.println("activity finishing");
    finishing = activity.isFinishing();
    if (!killed && ShadowProcess.wasKilled(Process.myPid())) System.out.println("process killed");
    killed = ShadowProcess.wasKilled(Process.myPid());
  }

  /** Stands for the JS UI rendering {@code <Video source={{uri, headers}}>}: plays until ready, ended or failed. */
  private void video(String args) throws Exception {
    String[] parts = args.split("\\s+", 2);
    Map<String, String> headers = new HashMap<>();
    JSONObject json = new JSONObject(parts.length > 1 ? parts[1] : "{}");
    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
      String k = keys.next();
      headers.put(k, json.getString(k));
    }
    if (player != null) player.getPlayer().release();
    player = new ReactExoplayerView(activity);
    player.setSrc(Uri.parse(parts[0]), headers);
    ExoPlayer exo = player.getPlayer();
    long end = System.currentTimeMillis() + 30_000;
    while (exo.getPlayerError() == null && exo.getPlaybackState() != Player.STATE_READY
        && exo.getPlaybackState() != Player.STATE_ENDED && System.currentTimeMillis() < end) {
      step();
    }
    List<String> renderers = new ArrayList<>();
    for (int i = 0; i < exo.getRendererCount(); i++) renderers.add(exo.getRenderer(i).getClass().getName());
    System.out.println("video " + parts[0] + " => renderers " + renderers);
    for (Tracks.Group group : exo.getCurrentTracks().getGroups()) {
      for (int i = 0; i < group.length; i++) {
        System.out.println("  track " + group.getTrackFormat(i) + " " + C.getFormatSupportString(group.getTrackSupport(i)));
      }
    }
    System.out.println(exo.getPlayerError() != null
        ? "  error " + exo.getPlayerError().getErrorCodeName() + " " + exo.getPlayerError().getCause()
        : "  state " + new String[] {"", "idle", "buffering", "ready", "ended"}[exo.getPlaybackState()]);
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
      // Invokes each @ReactMethod on the test's own thread, while React Native's bridge runs such
      // calls on its native modules thread.
      m.invoke(module, values);
      if (types.length == 0 || types[types.length - 1] != Promise.class) {
        step();
        return "ok";
      }
      for (int waited = 0; !promise.settled() && waited < 60_000; waited += 10) step();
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
