/*
 * Tests the ShellDiscreet module, which switches the app between its Launcher and Discreet
 * activity aliases and changes the task label to match, and reports through getConstants whether
 * the device's manufacturer allows the switch.
 */
package app.shell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.shell.start.RecordingPromise;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DiscreetModuleTest {
  private MainActivity activity;
  private DiscreetModule discreet;

  private void launch(String manufacturer) {
    // Set before launch because support is decided by the manufacturer, Google allowing it and
    // Amazon not.
    ShadowBuild.setManufacturer(manufacturer);
    activity = TestApp.launch().get();
    discreet = TestApp.module("ShellDiscreet");
  }

  private Object call(Boolean on) throws Exception {
    RecordingPromise p = new RecordingPromise();
    if (on == null) discreet.get(p);
    else discreet.set(on, p);
    // Work posted to the main looper runs here, before the promise is awaited.
    shadowOf(Looper.getMainLooper()).idle();
    return TestApp.await(p).value;
  }

  private int state(String alias) {
    return RuntimeEnvironment.getApplication().getPackageManager()
        .getComponentEnabledSetting(new ComponentName("app.shell", "app.shell." + alias));
  }

  private String taskLabel() {
    // The label is read from the activity's private mTaskDescription field.
    return ((ActivityManager.TaskDescription) ReflectionHelpers.getField(activity, "mTaskDescription")).getLabel();
  }

  @Test
  public void setSwitchesAliasesAndTaskLabel() throws Exception {
    launch("Google");
    assertEquals(Map.of("supported", true), discreet.getConstants());
    assertEquals(false, call(null));
    assertEquals(true, call(true));
    assertEquals(true, call(null));
    // Turning discreet on enables the Discreet alias, disables Launcher and relabels the task;
    // turning it off reverses all three.
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("Discreet"));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("Launcher"));
    assertEquals("Notes", taskLabel());
    assertEquals(false, call(false));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("Discreet"));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("Launcher"));
    assertEquals("Shell", taskLabel());
  }

  @Test
  public void amazonIsUnsupportedAndStaysRegular() throws Exception {
    launch("Amazon");
    assertEquals(Map.of("supported", false), discreet.getConstants());
    // On an unsupported device set(true) still resolves, with false, and nothing changes.
    assertEquals(false, call(true));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("Launcher"));
    assertEquals("Shell", taskLabel());
  }
}
