/*
 * Runs the ShellDownloads module against a local RangeServer holding 5 MiB. A download fetches the
 * file in 2 MiB ranges with the caller's headers plus one further request, shown as bytes=0-0 when
 * resuming, and writes one file under the app's external videos directory. Its state goes to
 * downloads.json in the files directory with one completion character per chunk. Tests poll status
 * until a task settles, and some hold the server with a CountDownLatch gate to watch a task
 * mid-download.
 */
package app.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import app.shell.start.RecordingPromise;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
  private static final int SIZE = 5 * 1024 * 1024; // chunks of 2, 2 and 1 MiB
  private RangeServer server;
  private DownloadsModule downloads;
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void launch() throws Exception {
    server = new RangeServer(SIZE);
    TestApp.launch();
    downloads = TestApp.module("ShellDownloads");
  }

  @After
  public void stop() {
    server.close();
  }

  /**
   * The X-Token header shows up as the last field of each request the server logs; the promise
   * resolves with the numeric task id.
   */
  private double start() throws Exception {
    RecordingPromise p = new RecordingPromise();
    downloads.start(server.url("/v.mp4"), JavaOnlyMap.from(Map.of("X-Token", "t")), "A", "v.mp4", p);
    return (Double) TestApp.await(p).value;
  }

  private List<Object> status(double... ids) throws Exception {
    List<Object> list = new ArrayList<>();
    for (double id : ids) list.add(id);
    RecordingPromise p = new RecordingPromise();
    downloads.status(JavaOnlyArray.from(list), p);
    return TestApp.contents(TestApp.await(p).value);
  }

  /** Waits until the task is neither pending nor running and returns its status entry. */
  private Map<String, Object> settle(double id) throws Exception {
    // Polls every 50 ms for up to 600 rounds, about 30 seconds.
    for (int i = 0; i < 600; i++) {
      Map<String, Object> s = TestApp.contents(status(id).get(0));
      if (!s.get("status").equals("pending") && !s.get("status").equals("running")) return s;
      Thread.sleep(50);
    }
    throw new AssertionError("still running");
  }

  private File video() {
    return new File(app.getExternalFilesDir("videos"), "v.mp4");
  }

  private File state() {
    return new File(app.getFilesDir(), "downloads.json");
  }

  private JSONObject saved() throws Exception {
    return new JSONArray(new String(Files.readAllBytes(state().toPath()), StandardCharsets.UTF_8)).getJSONObject(0);
  }

  @Test
  public void startFetchesChunksWithCallerHeadersIntoOneFile() throws Exception {
    double id = start();
    Map<String, Object> s = settle(id);
    assertEquals("done", s.get("status"));
    assertEquals((double) SIZE, s.get("bytes"));
    assertEquals((double) SIZE, s.get("total"));
    File file = video();
    assertEquals("file://" + file.getPath(), s.get("file"));
    assertArrayEquals(server.data, Files.readAllBytes(file.toPath()));
    // Three chunk ranges plus one more request, each carrying the caller's token t.
    assertEquals(4, server.requests.size());
    assertTrue(server.requests.contains("/v.mp4 bytes=4194304-5242879 t"));
    for (String r : server.requests) assertTrue(r, r.endsWith(" t"));
    assertEquals("done", saved().getString("status"));
    // One character per chunk, all three marked done.
    assertEquals("111", saved().getString("chunks"));
    // An id the module never issued, such as 42, reports gone.
    assertEquals("gone", TestApp.<Map<String, Object>>contents(status(id, 42).get(1)).get("status"));
  }

  @Test
  public void nullHeadersReject() throws Exception {
    RecordingPromise p = new RecordingPromise();
    downloads.start(server.url("/v.mp4"), null, "A", "v.mp4", p);
    assertEquals("download_start", TestApp.await(p).code);
  }

  @Test
  public void removeCancelsDeletesAndForgets() throws Exception {
    // The gate holds server replies back so the task is still running when remove is called.
    server.gate = new CountDownLatch(1);
    double id = start();
    File file = video();
    while (!file.exists()) Thread.sleep(20);
    RecordingPromise p = new RecordingPromise();
    downloads.remove(id, p);
    assertEquals(1, TestApp.await(p).value);
    server.gate.countDown();
    // Once the gate opens the cancelled task settles as gone, its file is deleted and the saved
    // list is empty.
    assertEquals("gone", settle(id).get("status"));
    assertFalse(file.exists());
    assertEquals("[]", new String(Files.readAllBytes(state().toPath())));
  }

  /** Saves a finished download's state as an unfinished one whose middle chunk is missing, then restarts. */
  private double restartWithMiddleChunkMissing(long savedTotal) throws Exception {
    double id = start();
    settle(id);
    // Chunks 101 leaves the middle chunk undone, and bytes 2097152 to 4194303 are zeroed in the
    // file, so only a real refetch of that range makes the final comparison pass.
    JSONObject task = saved().put("status", "running").put("chunks", "101").put("total", savedTotal);
    File file = new File(task.getString("file"));
    byte[] bytes = server.data.clone();
    Arrays.fill(bytes, 2 << 20, 4 << 20, (byte) 0);
    Files.write(file.toPath(), bytes);
    Files.write(state().toPath(),
        new JSONArray().put(task).toString().getBytes(StandardCharsets.UTF_8));
    server.requests.clear();
    // The downloader restarts and a new module is built so the task is restored from the rewritten
    // downloads.json.
    TestApp.restartDownloader();
    downloads = new DownloadsModule((ReactApplicationContext) TestApp.context());
    assertEquals("done", settle(id).get("status"));
    assertArrayEquals(server.data, Files.readAllBytes(file.toPath()));
    return id;
  }

  @Test
  public void restoreResumesSkippingDoneChunks() throws Exception {
    restartWithMiddleChunkMissing(SIZE);
    // Only the one-byte bytes=0-0 request and the middle range are fetched; chunks marked done are
    // skipped.
    assertEquals(List.of("/v.mp4 bytes=0-0 t", "/v.mp4 bytes=2097152-4194303 t"), server.requests);
  }

  @Test
  public void resumeWithChangedSizeStartsFresh() throws Exception {
    restartWithMiddleChunkMissing(SIZE + 1);
    // A saved total one byte larger than the server's data discards the saved chunks, so all four
    // requests are made again.
    assertEquals(4, server.requests.size());
  }

  @Test
  public void startsAtOnceGetTheirOwnIds() throws Exception {
    server.status = 404;
    // 48 enqueue calls race on parallel threads and must yield 48 distinct ids; status 404 makes
    // each task fail at once, and settling them all keeps them out of the next test.
    assertEquals(48, IntStream.range(0, 48).parallel()
        .mapToObj(i -> ShellDownloader.INSTANCE.enqueue(server.url("/v.mp4"), Map.of(), "v.mp4")).distinct().count());
    for (long id : ShellDownloader.tasks.keySet()) settle(id);
  }

  private Map<String, Object> failWith() throws Exception {
    Map<String, Object> s = settle(start());
    assertEquals("failed", s.get("status"));
    return s;
  }

  @Test
  public void expiredLinkFailsWithoutRetry() throws Exception {
    // Each of 403, 404 and 410 counts as an expired link: one request, no retry, a total of 0 and
    // no file.
    for (int code : new int[] {403, 404, 410}) {
      server.status = code;
      server.requests.clear();
      Map<String, Object> s = failWith();
      assertEquals("link_expired", s.get("reason"));
      assertEquals(0.0, s.get("total"));
      assertNull(s.get("file"));
      assertEquals(1, server.requests.size());
    }
  }

  @Test
  public void serverWithoutRangesIsRefused() throws Exception {
    server.ignoreRange = true;
    // A 200 reply to a ranged request is refused, with the status in the reason.
    assertEquals("ranges refused: HTTP 200", failWith().get("reason"));
  }

  @Test
  public void shortRangeIsRetriedThenFails() throws Exception {
    server.shortRanges = true;
    assertTrue(((String) failWith().get("reason")).startsWith("range short: "));
    // 13 requests: the extra one, then four tries for each of three chunks, one attempt plus three
    // retries; the middle range alone appears four times.
    assertEquals(1 + 3 * 4, server.requests.size());
    assertEquals(4, server.requests.stream().filter(r -> r.equals("/v.mp4 bytes=2097152-4194303 t")).count());
  }

  @Test
  public void serviceShowsCombinedProgressWhileActiveAndStops() throws Exception {
    server.gate = new CountDownLatch(1);
    double id = start();
    assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    while (ShellDownloader.tasks.get((long) id).getDownloaded().get() < 2 << 20) Thread.sleep(20);
    DownloadService service = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1).get();
    Notification n = shadowOf(service).getLastForegroundNotification();
    assertEquals(7, shadowOf(service).getLastForegroundNotificationId());
    assertEquals("downloads", n.getChannelId());
    // 2 MiB of 5 MiB is 40 percent.
    assertEquals(40, n.extras.getInt(Notification.EXTRA_PROGRESS));
    server.gate.countDown();
    settle(id);
    Intent stopped = null;
    // Polls up to 100 times at 50 ms for the service to stop itself once no task is active.
    for (int i = 0; i < 100 && stopped == null; i++, Thread.sleep(50)) stopped = shadowOf(app).getNextStoppedService();
    assertEquals(DownloadService.class.getName(), stopped.getComponent().getClassName());
  }
}
