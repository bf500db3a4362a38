/*
 * Switches the app's launcher entry between two activity-aliases in its own package, "Launcher"
 * and "Discreet", and exposes this to JS as "ShellDiscreet". isOn reads the enabled state of the
 * Discreet alias straight from PackageManager on every call and caches nothing, so get, set and
 * the task label all rely on that one reading. set enables the target alias, disables the other
 * one, and then calls applyTaskLabel so the current task's label matches the new state.
 */
package app.shell;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Build;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Map;

// Switches the launcher entry between the regular and the discreet activity-alias
// through PackageManager, without killing the app. Amazon devices are reported as
// unsupported and are kept on the regular alias.
@SuppressWarnings("deprecation")
public final class DiscreetModule extends ReactContextBaseJavaModule {
  private final ReactApplicationContext ctx;
  /**
   * Worked out once for each module instance and published as the "supported" constant, so JS
   * reads a value fixed when the module loads.
   */
  private final boolean supported =
      !Build.MANUFACTURER.equalsIgnoreCase("Amazon");

  public DiscreetModule(ReactApplicationContext ctx) {
    super(ctx);
    this.ctx = ctx;
  }

  @Override
  public String getName() {
    return "ShellDiscreet";
  }

  @Override
  public Map<String, Object> getConstants() {
    return java.util.Collections.singletonMap("supported", (Object) supported);
  }

  private ComponentName alias(String name) {
    // Both alias names resolve inside app.shell under the app's own package name, so
    // alias("Discreet") becomes app.shell.Discreet.
    return new ComponentName(ctx.getPackageName(), "app.shell." + name);
  }

  private boolean isOn() {
    int state = ctx.getPackageManager().getComponentEnabledSetting(alias("Discreet"));
    // Only an explicit ENABLED counts as on; COMPONENT_ENABLED_STATE_DEFAULT, which means no
    // runtime setting yet, reads as off.
    return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
  }

  // Falls back to the regular alias where discreet mode is unsupported, then
  // relabels the current task to match the active alias.
  @ReactMethod
  public void applyTaskLabel() {
    if (!supported && isOn()) {
      PackageManager pm = ctx.getPackageManager();
      // Launcher is enabled before Discreet is disabled, so there is never a moment with both
      // aliases disabled.
      pm.setComponentEnabledSetting(alias("Launcher"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
      pm.setComponentEnabledSetting(alias("Discreet"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
    Activity activity = ctx.getCurrentActivity();
    // With no foreground activity the relabel is skipped, but any fallback above has already been
    // applied.
    if (activity == null) return;
    // isOn is read again after the fallback, so the label reflects the final alias state.
    String label = ctx.getString(isOn() ? R.string.launch_theme : R.string.theme);
    // setTaskDescription is an activity call, so it is posted to the UI thread instead of running
    // on the bridge thread.
    activity.runOnUiThread(
        () -> activity.setTaskDescription(new ActivityManager.TaskDescription(label)));
  }

  @ReactMethod
  public void get(Promise promise) {
    promise.resolve(isOn());
  }

  @ReactMethod
  public void set(boolean on, Promise promise) {
    try {
      PackageManager pm = ctx.getPackageManager();
      // The alias being switched on is enabled first, so at least one launcher entry exists
      // throughout.
      pm.setComponentEnabledSetting(alias(on ? "Discreet" : "Launcher"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
      pm.setComponentEnabledSetting(alias(on ? "Launcher" : "Discreet"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
      applyTaskLabel();
      // Resolves with the state read back, not with the requested value; on an unsupported device
      // set(true) is undone by applyTaskLabel, so the promise resolves false.
      promise.resolve(isOn());
    } catch (Exception e) {
      promise.reject("discreet", e.getMessage() != null ? e.getMessage() : e.toString(), e);
    }
  }
}
