/*
 * Downloads an APK into the cache directory, checks its SHA-256 against an expected hex string,
 * and hands it to the package installer through a FileProvider URI. install runs on its own thread
 * and writes the shared done and total fields, which progress reads from the bridge thread, so
 * progress follows whichever install wrote last. resolve is a separate helper that looks up a
 * host's addresses off the bridge thread.
 */
package app.shell;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.io.FilesKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

// In-app APK updater: one native download, a SHA-256 gate, then the package installer.
public final class UpdateModule extends ReactContextBaseJavaModule {
  private final ReactApplicationContext ctx;
  /**
   * One client serves every install: 10 s to connect and 30 s per read.
   */
  private final OkHttpClient client =
      new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
  /**
   * Volatile so that progress, on another thread, sees the worker's writes.
   */
  private volatile long done;
  private volatile long total;

  public UpdateModule(ReactApplicationContext ctx) {
    super(ctx);
    this.ctx = ctx;
  }

  @Override
  public String getName() {
    return "ShellUpdate";
  }

  @Override
  public Map<String, Object> getConstants() {
    Map<String, Object> c = new HashMap<>();
    // Fixed values that JS reads as constants when the module loads.
    c.put("versionCode", 9);
    c.put("versionName", "0.1.8");
    return c;
  }

  @ReactMethod
  public void resolve(String host, Promise p) {
    new Thread(() -> {
      try {
        WritableArray out = Arguments.createArray();
        // Every address the resolver returns is pushed as a string, in the order it gives them.
        for (InetAddress a : InetAddress.getAllByName(host)) out.pushString(a.getHostAddress());
        p.resolve(out);
      } catch (Exception e) {
        p.reject("dns", e.getMessage() != null ? e.getMessage() : "no answer", e);
      }
    }).start();
  }

  @ReactMethod
  public void progress(Promise p) {
    // Reports 0.0 while the total is unknown or not positive; with done at 5 MB of a 10 MB total
    // it returns 0.5.
    p.resolve(total > 0 ? (double) done / (double) total : 0.0);
  }

  @ReactMethod
  public void install(String url, String expectedSha256, Promise p) {
    // Download, hash check and installer hand-off run on a worker thread.
    new Thread(() -> {
      // One install at a time, since each clears and writes the same update.apk.
      synchronized (UpdateModule.class) {
        try {
          File dir = new File(ctx.getCacheDir(), "update");
          // Starts from an empty directory each time, so an update.apk from an earlier attempt never
          // carries over.
          FilesKt.deleteRecursively(dir);
          dir.mkdirs();
          File out = new File(dir, "update.apk");
          // Reset before the request is sent, so progress reads 0 while connecting.
          done = 0;
          total = 0;
          try (Response res = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!res.isSuccessful()) throw new IOException("HTTP " + res.code());
            ResponseBody body = res.body();
            if (body == null) throw new IOException("no body");
            // contentLength is -1 when the server gives no length, which keeps progress at 0.0.
            total = body.contentLength();
            byte[] buf = new byte[65536];
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            int n;
            try (InputStream in = body.byteStream(); FileOutputStream fos = new FileOutputStream(out)) {
              while ((n = in.read(buf)) >= 0) {
                fos.write(buf, 0, n);
                // The hash is updated with exactly the bytes written, so the file and digest come
                // from a single pass.
                md.update(buf, 0, n);
                done += n;
              }
            }
            StringBuilder hex = new StringBuilder();
            // Two lowercase hex digits per byte turn the 32-byte digest into 64 characters;
            // equalsIgnoreCase also accepts an uppercase expected value.
            for (byte b : md.digest()) hex.append(String.format("%02x", b));
            if (!hex.toString().equalsIgnoreCase(expectedSha256)) {
              // A mismatched file is deleted before rejecting, so it never reaches the installer.
              out.delete();
              throw new IOException("sha256 mismatch");
            }
          }
          // The authority is the package name plus ".files", which must match a FileProvider
          // declared for the app.
          Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".files", out);
          Intent i = new Intent(Intent.ACTION_VIEW)
              .setDataAndType(uri, "application/vnd.android.package-archive")
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
          ctx.startActivity(i);
          // Resolves once the installer is launched, not when the install completes.
          p.resolve(null);
        } catch (Exception e) {
          p.reject("update", e.getMessage() != null ? e.getMessage() : e.toString(), e);
        }
      }
    }).start();
  }
}
