/*
 * Tests the ShellLock module: hideFromRecents turns the recents screenshot off and on, and close
 * finishes the activity and kills the process 400 ms later unless a download is still pending.
 */
package app.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityClient;
import android.app.IActivityClientController;
import android.os.Looper;
import android.os.Process;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class LockModuleTest {
  @Test
  public void hideFromRecentsTurnsScreenshotOffAndOn() {
    TestApp.launch();
    List<Object> enabled = new ArrayList<>();
    // The proxy records the second argument of every setRecentsScreenshotEnabled call and returns
    // null for all calls; the finally block puts the system controller back.
    IActivityClientController system = ActivityClient.setActivityClientController((IActivityClientController) Proxy.newProxyInstance(
        IActivityClientController.class.getClassLoader(), new Class<?>[] {IActivityClientController.class},
        (proxy, method, args) -> {
          if (method.getName().equals("setRecentsScreenshotEnabled")) enabled.add(args[1]);
          return null;
        }));
    try {
      LockModule lock = TestApp.module("ShellLock");
      lock.hideFromRecents(true);
      lock.hideFromRecents(false);
      shadowOf(Looper.getMainLooper()).idle();
      // Hiding turns the screenshot off, and unhiding turns it back on.
      assertEquals(List.of(false, true), enabled);
    } finally {
      ActivityClient.setActivityClientController(system);
    }
  }

  private void closeAndWait(boolean downloadPending) {
    MainActivity activity = TestApp.launch().get();
    if (downloadPending) {
      // Any entry in ShellDownloader.tasks counts as a pending download.
      ShellDownloader.tasks.put(1L, new ShellDownloader.DownloadTask(1, "http://127.0.0.1/v", Map.of(), new File("v")));
    }
    ((LockModule) TestApp.module("ShellLock")).close();
    // At 399 ms the activity is finishing and the process is alive; one more millisecond reaches
    // 400 ms, when the process is killed only if no download is pending.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(399));
    assertTrue(activity.isFinishing());
    assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals(!downloadPending, ShadowProcess.wasKilled(Process.myPid()));
  }

  @Test
  public void closeRemovesTaskAndKillsProcessLater() {
    closeAndWait(false);
  }

  @Test
  public void closeKeepsProcessWhileDownloadIsPending() {
    closeAndWait(true);
  }
}
