/*
 * Exposes two actions to JS as "ShellLock": turning the recents screenshot on or off, and closing
 * the app. close checks ShellDownloader's tasks to decide whether the process may be killed, so a
 * pending or running download keeps the process alive after the task is gone.
 */
package app.shell;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

// Lock-and-close actions: blanking the task's recents screenshot and closing the app.
public final class LockModule extends ReactContextBaseJavaModule {
  private final ReactApplicationContext ctx;

  public LockModule(ReactApplicationContext ctx) {
    super(ctx);
    this.ctx = ctx;
  }

  @Override
  public String getName() {
    return "ShellLock";
  }

  @ReactMethod
  public void hideFromRecents(boolean on) {
    // Android 13+ has a first-class toggle for what the recent-tasks snapshot captures.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      Activity a = ctx.getCurrentActivity();
      // The flag is inverted: on=true disables screenshots. Below API 33 the call does nothing.
      if (a != null) a.runOnUiThread(() -> a.setRecentsScreenshotEnabled(!on));
    }
  }

  // Removes the task; the process is killed shortly after unless a download is
  // still pending or running.
  @ReactMethod
  public void close() {
    Activity a = ctx.getCurrentActivity();
    if (a == null) return;
    boolean busy = false;
    for (ShellDownloader.DownloadTask t : ShellDownloader.INSTANCE.getTasks().values()) {
      // A single pending or running task is enough, so the loop stops at the first one found.
      if ("pending".equals(t.getStatus()) || "running".equals(t.getStatus())) {
        busy = true;
        break;
      }
    }
    // Copied into a final local so the UI-thread lambda can capture it.
    final boolean keepAlive = busy;
    a.runOnUiThread(
        () -> {
          // Drops the task entirely, so it also leaves recents.
          a.finishAndRemoveTask();
          if (!keepAlive) {
            // The kill is posted 400 ms later on the main looper instead of running at once, so
            // the task removal is handled first.
            new Handler(Looper.getMainLooper()).postDelayed(
                () -> android.os.Process.killProcess(android.os.Process.myPid()), 400);
          }
        });
  }
}
