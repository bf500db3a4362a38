/*
 * Bridges JS to the ShellDownloader singleton as "ShellDownloads". The constructor restores the
 * downloader before any bridge call can reach it. start copies the headers into a plain map and
 * enqueues the download, returning the id as a double. status reads the downloader's task map to
 * report on a whole batch of ids in one call.
 */
package app.shell;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;
import java.util.Map;

// JS bridge to the native downloader: start, cancel and poll downloads by id.
public final class DownloadsModule extends ReactContextBaseJavaModule {
  public DownloadsModule(ReactApplicationContext ctx) {
    super(ctx);
    // Runs each time the module is constructed, before start, remove or status can be called.
    ShellDownloader.INSTANCE.restore(ctx);
  }

  @Override
  public String getName() {
    return "ShellDownloads";
  }

  @ReactMethod
  public void start(String url, ReadableMap headers, String title, String fileName, Promise p) {
    try {
      Map<String, String> hs = new HashMap<>();
      // A null headers map throws here, and the promise is rejected with code "download_start".
      ReadableMapKeySetIterator it = headers.keySetIterator();
      while (it.hasNextKey()) {
        String k = it.nextKey();
        String v = headers.getString(k);
        // Headers with null values are dropped, not sent as empty strings.
        if (v != null) hs.put(k, v);
      }
      long id = ShellDownloader.INSTANCE.enqueue(url, hs, fileName);
      p.resolve((double) id);
    } catch (Exception e) {
      p.reject("download_start", e);
    }
  }

  // Cancels the download with the given id.
  @ReactMethod
  public void remove(double id, Promise p) {
    // The double id is truncated to a long, and the promise resolves 1 whether or not a task had
    // that id.
    ShellDownloader.INSTANCE.cancel((long) id);
    p.resolve(1);
  }

  @ReactMethod
  public void status(ReadableArray ids, Promise p) {
    WritableArray out = Arguments.createArray();
    Map<Long, ShellDownloader.DownloadTask> tasks = ShellDownloader.INSTANCE.getTasks();
    for (int i = 0; i < ids.size(); i++) {
      long id = (long) ids.getDouble(i);
      // Ids with no task in the map are still reported, with status "gone", so the output array
      // always has one entry per input id, in the same order.
      ShellDownloader.DownloadTask t = tasks.get(id);
      WritableMap m = Arguments.createMap();
      m.putDouble("id", id);
      if (t == null) {
        m.putString("status", "gone");
      } else {
        m.putString("status", t.getStatus());
        // Bytes are read from the task's live counter at this moment, so consecutive polls show
        // progress.
        m.putDouble("bytes", t.getDownloaded().get());
        // A negative total is clamped, so -1 is reported as 0.
        m.putDouble("total", Math.max(t.getTotal(), 0L));
        String reason = t.getReason();
        if (reason != null) m.putString("reason", reason);
        // A file URI is added only once the status is "done".
        if ("done".equals(t.getStatus())) m.putString("file", "file://" + t.getFile().getPath());
      }
      out.pushMap(m);
    }
    p.resolve(out);
  }
}
