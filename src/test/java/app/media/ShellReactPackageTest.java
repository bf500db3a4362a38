/*
 * Checks what ShellReactPackage gives React Native: four native modules in a fixed order, no view
 * managers, and the renderers factory provider set on ReactExoplayerView.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brentvatne.exoplayer.ReactExoplayerView;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShellReactPackageTest {
  @Test
  public void givesFourModulesNoViewManagersAndInstallsRenderersFactory() {
    // Cleared first so the last assertion shows the provider was set by this package, not left
    // over from an earlier test.
    ReactExoplayerView.renderersFactoryProvider = null;
    ReactApplicationContext ctx = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    ShellReactPackage pkg = new ShellReactPackage();
    List<String> names = new ArrayList<>();
    for (Object m : pkg.createNativeModules(ctx)) names.add(((NativeModule) m).getName());
    assertEquals(List.of("ShellDownloads", "ShellLock", "ShellUpdate", "ShellDiscreet"), names);
    assertTrue(pkg.createViewManagers(ctx).isEmpty());
    assertTrue(ReactExoplayerView.renderersFactoryProvider.apply(ctx) instanceof FfmpegRenderersFactory);
  }
}
