/*
 * Robolectric tests of the ShellUpdate native module against a local RangeServer: version
 * constants, DNS lookups, and downloading an APK. The download is checked against its SHA-256
 * before the package installer is launched through a content URI. The tests also cover rejection
 * of bad hashes and HTTP errors, and that installs run one at a time. Each test relaunches the app
 * so the module and downloader start without earlier state, and closes the server afterwards.
 */
package app.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import app.shell.start.RecordingPromise;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateModuleTest {
  private RangeServer server;
  private UpdateModule update;
  /**
   * Cache file a finished download is expected at; the install tests check it exists after a hash
   * match and not after a mismatch.
   */
  private final File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "update/update.apk");

  @Before
  public void launch() throws Exception {
    // RangeServer seeds its Random with the size, so these 300,000 bytes, and hence their SHA-256,
    // are the same in every run.
    server = new RangeServer(300_000);
    TestApp.launch();
    update = TestApp.module("ShellUpdate");
  }

  @After
  public void stop() {
    server.close();
  }

  /**
   * Appends the promise as the last argument and invokes every public method of that name, then
   * waits up to 30 s; if no name matches, the promise never settles and TestApp.await fails with
   * "promise not settled".
   */
  private RecordingPromise call(String method, Object... args) throws Exception {
    RecordingPromise p = new RecordingPromise();
    Object[] all = java.util.Arrays.copyOf(args, args.length + 1);
    all[args.length] = p;
    for (java.lang.reflect.Method m : UpdateModule.class.getMethods()) {
      if (m.getName().equals(method)) m.invoke(update, all);
    }
    return TestApp.await(p);
  }

  @Test
  public void constantsGiveVersion() {
    assertEquals(Map.of("versionCode", 9, "versionName", "0.1.8"), update.getConstants());
  }

  @Test
  public void resolveGivesEveryAddressOrRejectsDns() throws Exception {
    // contents unwraps the bridge array so its addresses can be searched. Names under the reserved
    // .invalid domain never resolve, which must reject with code "dns".
    assertTrue(TestApp.<List<Object>>contents(call("resolve", "localhost").value).contains("127.0.0.1"));
    assertEquals("dns", call("resolve", "no-such-host.invalid").code);
  }

  @Test
  public void installChecksHashAndStartsInstallerOnProviderUri() throws Exception {
    // Progress reads 0.0 before any download and 1.0 after a completed one.
    assertEquals(0.0, call("progress").value);
    // BigInteger drops leading zero bytes, and %064X pads them back: a digest starting 0x0A gives
    // "0A…", not "A…". The test thus expects the module to accept uppercase hex.
    String sha = String.format("%064X", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(server.data)));
    assertEquals(null, call("install", server.url("/app.apk"), sha).code);
    assertEquals(1.0, call("progress").value);
    assertTrue(apk.isFile());
    Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    // The installer gets a content URI, not a file path, and the read-grant flag lets it open the
    // file through that provider.
    assertEquals(Uri.parse("content://app.shell.files/update/update.apk"), installer.getData());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void installRejectsWrongHashAndHttpErrors() throws Exception {
    // "00" can never equal a 64-digit SHA-256, so the download is rejected, and its file must not
    // be left behind.
    assertEquals("sha256 mismatch", call("install", server.url("/app.apk"), "00").message);
    assertFalse(apk.exists());
    // A nonzero status makes the server answer every request with it and no body; the rejection
    // message carries the code.
    server.status = 404;
    assertEquals("HTTP 404", call("install", server.url("/app.apk"), "00").message);
  }

  @Test
  public void installsRunOneAtATime() throws Exception {
    // The gate holds the first install's request inside the server. After 300 ms a single request
    // means the second install is waiting, not downloading in parallel.
    server.gate = new CountDownLatch(1);
    RecordingPromise second = new RecordingPromise();
    update.install(server.url("/a.apk"), "00", new RecordingPromise());
    update.install(server.url("/b.apk"), "00", second);
    Thread.sleep(300);
    assertEquals(1, server.requests.size());
    server.gate.countDown();
    // Once the gate opens, the second install runs as well and fails on its hash, so it was
    // queued, not dropped.
    assertEquals("sha256 mismatch", TestApp.await(second).message);
  }
}
