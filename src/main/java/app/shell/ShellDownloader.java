/*
 * Keeps a process-wide table of download tasks keyed by id, saves it as a JSON array in
 * downloads.json, and runs each task on its own daemon coordinator thread. A task first probes the
 * URL with a one-byte Range request to learn the total size and the URL to use. It then sizes the
 * target file and lets eight worker threads claim 2 MiB chunk indices from a shared counter, each
 * writing at its chunk's own offset. Per-chunk done flags are saved as a string of 0s and 1s, so a
 * restart skips finished chunks. restore must run first, because enqueue, cancel and every save
 * use the application context it stores.
 */
package app.shell;

import android.content.Context;
import android.util.Log;

import com.facebook.react.modules.network.OkHttpClientProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads a URL with up to 8 parallel 2 MiB Range requests into one pre-allocated file and
 * keeps the task list in downloads.json so unfinished downloads resume.
 */
public final class ShellDownloader {

    /**
     * Single shared instance; the worker lambdas call back through it.
     */
    public static final ShellDownloader INSTANCE = new ShellDownloader();

    /**
     * Chunk size in bytes (2097152). Chunk i covers bytes from i*CHUNK up to the smaller of
     * (i+1)*CHUNK and total, so a 5242880-byte file has three chunks and the last is 1048576 bytes
     * long.
     */
    private static final int CHUNK = 2 * 1024 * 1024;
    /**
     * Worker threads started per task. They share one index counter, so a file with fewer chunks
     * than workers just leaves some workers with nothing to claim.
     */
    private static final int PARALLEL = 8;
    /**
     * Tries per chunk. With the 1000 << attempt back-off a failing chunk waits 1, 2, 4 and then 8
     * seconds, 15 s in all, before its last error is thrown.
     */
    private static final int MAX_ATTEMPTS = 4;

    /**
     * Set once by restore and used as its run-once guard.
     */
    private static Context app;
    /**
     * Read by coordinator threads and saveState while enqueue and cancel change it; a task removed
     * here drops out of the next save.
     */
    static final ConcurrentHashMap<Long, DownloadTask> tasks = new ConcurrentHashMap<>();
    /**
     * Built from createClient when first requested and then reused by every probe and chunk
     * request of every task.
     */
    private static final Lazy<OkHttpClient> client = LazyKt.lazy(ShellDownloader::createClient);

    /**
     * Derives the shared client from a base one, adding the 10 s and 20 s time limits that apply
     * to every request.
     */
    private static OkHttpClient createClient() {
        return OkHttpClientProvider.getOkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
    }

    private OkHttpClient getClient() {
        return client.getValue();
    }

    /**
     * State of one download, shared by its coordinator thread, its chunk workers and saveState.
     * status moves from pending to running to done or failed, and total stays -1 until a probe
     * reports the size. chunks holds one flag per chunk and is null until a probe has fixed the
     * size. downloaded is progress in bytes and is rebuilt from the flags on restore and after
     * each probe.
     */
    public static final class DownloadTask {
        private final long id;
        private final String url;
        private final Map headers;
        private final File file;
        private volatile String status = "pending";
        private volatile String reason;
        private volatile long total = -1;
        /**
         * Atomic because eight workers add to it at once, and a failed attempt subtracts its
         * partial bytes again.
         */
        private final AtomicLong downloaded = new AtomicLong(0);
        private boolean[] chunks;
        /**
         * Checked by the coordinator, by each worker before it claims a chunk, and between 64 KiB
         * reads, so a cancel stops work at the next read.
         */
        private volatile boolean cancelled;

        public DownloadTask(long id, String url, Map headers, File file) {
            Intrinsics.checkNotNullParameter(url, "url");
            Intrinsics.checkNotNullParameter(headers, "headers");
            Intrinsics.checkNotNullParameter(file, "file");
            this.id = id;
            this.url = url;
            this.headers = headers;
            this.file = file;
        }

        public AtomicLong getDownloaded() {
            return downloaded;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean[] getChunks() {
            return chunks;
        }

        public File getFile() {
            return file;
        }

        public Map getHeaders() {
            return headers;
        }

        public long getId() {
            return id;
        }

        public String getReason() {
            return reason;
        }

        public String getStatus() {
            return status;
        }

        public long getTotal() {
            return total;
        }

        public String getUrl() {
            return url;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        public void setChunks(boolean[] chunks) {
            this.chunks = chunks;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public void setStatus(String status) {
            Intrinsics.checkNotNullParameter(status, "<set-?>");
            this.status = status;
        }

        public void setTotal(long total) {
            this.total = total;
        }
    }

    /**
     * Returns the live map, so callers see tasks appear and vanish as enqueue and cancel run.
     */
    public ConcurrentHashMap<Long, DownloadTask> getTasks() {
        return tasks;
    }

    /**
     * Loads saved tasks and restarts unfinished ones. The app check inside this synchronized
     * method makes every later call, concurrent ones included, return at once.
     */
    public synchronized void restore(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        if (app != null) {
            return;
        }
        app = ctx.getApplicationContext();
        try {
            // A missing state file throws FileNotFoundException and is ignored. Any other read or
            // parse error is only logged, and tasks loaded before the bad entry are kept.
            if (!getStateFile().isFile()) throw new FileNotFoundException(getStateFile().getPath());
            JSONArray arr = new JSONArray(FilesKt.readText(getStateFile(), Charsets.UTF_8));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                JSONObject h = o.getJSONObject("headers");
                Map headers = new LinkedHashMap();
                Iterator<String> keys = h.keys();
                Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
                kotlin.sequences.Sequence keySequence = kotlin.sequences.SequencesKt.asSequence(keys);
                for (Iterator it = keySequence.iterator(); it.hasNext();) {
                    String k = (String) it.next();
                    headers.put(k, h.getString(k));
                }
                DownloadTask t = new DownloadTask(
                        o.getLong("id"),
                        o.getString("url"),
                        headers,
                        new File(o.getString("file")));
                t.setStatus(o.getString("status"));
                t.setTotal(o.getLong("total"));
                // An absent reason is saved as an empty string, so empty maps back to null.
                String reason = o.optString("reason");
                t.setReason(reason.isEmpty() ? null : reason);
                // chunks is a string such as 101, where '1' marks a finished chunk. An empty
                // string means no probe had fixed the size yet.
                String ch = o.optString("chunks");
                if (!ch.isEmpty()) {
                    Collection<Boolean> flags = new ArrayList<>(ch.length());
                    for (int c = 0; c < ch.length(); c++) {
                        flags.add(ch.charAt(c) == '1');
                    }
                    t.setChunks(CollectionsKt.toBooleanArray(flags));
                } else {
                    t.setChunks(null);
                }
                // Rebuilds progress from the flags. For example, total 5242880 with 101 gives
                // 2097152 + 1048576 = 3145728 bytes.
                t.getDownloaded().set(downloadedBytes(t));
                tasks.put(t.getId(), t);
            }
        } catch (FileNotFoundException ignored) {
        } catch (Exception e) {
            Log.w("ShellDownloader", "downloads.json unreadable: " + e);
        }
        // Tasks saved as running are restarted along with pending ones, since no thread carries
        // over from the saved session. done and failed tasks stay as they are.
        for (DownloadTask t : tasks.values()) {
            if (Intrinsics.areEqual(t.getStatus(), "pending") || Intrinsics.areEqual(t.getStatus(), "running")) {
                startCoordinator(t);
            }
        }
    }

    /**
     * Places the file in the app's external videos folder, or in the internal one when
     * getExternalFilesDir returns null. The id is the current time in milliseconds and is the key
     * that cancel expects, moved on to the next free one when a task already holds it.
     */
    public synchronized long enqueue(String url, Map headers, String fileName) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(headers, "headers");
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        File dir = app.getExternalFilesDir("videos");
        if (dir == null) {
            dir = new File(app.getFilesDir(), "videos");
        }
        dir.mkdirs();
        long id = System.currentTimeMillis();
        while (tasks.containsKey(id)) id++;
        DownloadTask t = new DownloadTask(id, url, headers, new File(dir, fileName));
        tasks.put(t.getId(), t);
        // The task is saved before its thread starts, so it is restored after a restart even if
        // its probe never completes.
        saveState(true);
        startCoordinator(t);
        return t.getId();
    }

    /**
     * Unknown ids are ignored. The task is removed first so later saves omit it; the flag then
     * makes its coordinator and workers return without setting a status.
     */
    public void cancel(long id) {
        DownloadTask t = tasks.remove(id);
        if (t == null) {
            return;
        }
        t.setCancelled(true);
        t.getFile().delete();
        saveState(true);
        DownloadService.Companion.updateService(app);
    }

    private File getStateFile() {
        return new File(app.getFilesDir(), "downloads.json");
    }

    /**
     * Starts one daemon coordinator thread per task, then tells DownloadService to update.
     */
    private void startCoordinator(DownloadTask t) {
        Thread thread = new Thread(() -> INSTANCE.download(t), "shell-download-" + t.getId());
        thread.setDaemon(true);
        thread.start();
        DownloadService.Companion.updateService(app);
    }

    /**
     * Sums the length of each finished chunk, clipping the last one to total. Returns 0 when the
     * task has no flags yet.
     */
    private long downloadedBytes(DownloadTask t) {
        boolean[] done = t.getChunks();
        if (done == null) {
            return 0;
        }
        long sum = 0;
        for (int i = 0; i < done.length; i++) {
            if (done[i]) {
                sum += Math.min((long) CHUNK, t.getTotal() - (long) i * (long) CHUNK);
            }
        }
        return sum;
    }

    /**
     * Copies every caller header onto the request, then adds an inclusive Range; for example, 0
     * and 0 give bytes=0-0, which is one byte.
     */
    private Request buildRequest(
            String url, Map headers, long rangeStart, long rangeEnd) {
        Request.Builder req = new Request.Builder().url(url);
        for (Object o : headers.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            req.header((String) e.getKey(), (String) e.getValue());
        }
        return req.header("Range", "bytes=" + rangeStart + "-" + rangeEnd).build();
    }

    /**
     * Runs on the task's coordinator thread: probe, size the file, fetch chunks in parallel, then
     * mark the task done or failed. Any exception ends in failed with a reason unless the task was
     * cancelled. The finally block always saves state and updates the service.
     */
    private void download(DownloadTask t) {
        t.setStatus("running");
        t.setReason(null);
        long startedAt = System.currentTimeMillis();
        try {
            // The probe must be answered with 206, which shows the server honours ranges; the
            // total size is then read from its Content-Range header.
            Response probe = getClient().newCall(buildRequest(t.getUrl(), t.getHeaders(), 0, 0)).execute();
            Ref.ObjectRef stableUrl = new Ref.ObjectRef();
            Throwable probeError = null;
            try {
                // 403, 404 and 410 count as an expired link, which is reported as link_expired and
                // never retried.
                if (probe.code() == 403 || probe.code() == 404 || probe.code() == 410) {
                    throw new LinkExpiredException(probe.code());
                }
                if (probe.code() != 206) {
                    throw new IOException("ranges refused: HTTP " + probe.code());
                }
                String cr = probe.header("Content-Range", null);
                String sizeText = cr == null ? null : StringsKt.substringAfterLast(cr, '/', cr);
                Long size = sizeText == null ? null : StringsKt.toLongOrNull(sizeText);
                if (size == null) {
                    throw new IOException("no size");
                }
                // This is also true for a new task, whose total is -1, so a first run always
                // starts with fresh flags.
                if (t.getTotal() != size) {
                    t.setTotal(size); // resume with a changed file: stale chunks are invalid
                    t.setChunks(null);
                }
                stableUrl.element = probe.request().url().toString(); // URL of the request the probe ended on
            } catch (Throwable e) {
                probeError = e;
                throw e;
            } finally {
                CloseableKt.closeFinally(probe, probeError);
            }
            // Ceiling division: total 5242880 gives (5242880 + 2097151) / 2097152 = 3 chunks. A
            // total of 0 gives no chunks, and the task completes without a chunk request.
            int chunkCount = (int) ((t.getTotal() + CHUNK - 1) / CHUNK);
            boolean[] stored = t.getChunks();
            if (stored == null) {
                stored = new boolean[chunkCount];
                t.setChunks(stored);
            }
            boolean[] done = stored;
            // Progress is reset to the bytes of chunks whose flags are set, so partial chunks from
            // earlier attempts are not counted.
            t.getDownloaded().set(downloadedBytes(t));
            // A forced save here puts the new total and fresh flags on disk before any chunk is
            // fetched.
            saveState(true);
            File file = t.getFile();
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            Throwable fileError = null;
            try {
                // With the file at its full length, each worker can write its chunk at its own
                // offset in any order. A file already of that length is left alone, so resumed
                // chunks keep their bytes.
                if (raf.length() != t.getTotal()) {
                    raf.setLength(t.getTotal()); // pre-allocate the whole file
                }
                FileChannel channel = raf.getChannel();
                // next hands out chunk indices; failure keeps the first exception and stops every
                // worker before it claims another chunk.
                AtomicInteger next = new AtomicInteger(0);
                AtomicReference<Exception> failure = new AtomicReference<>();
                List<Thread> workers = new ArrayList<>();
                for (int i = 1; i <= PARALLEL; i++) {
                    Thread w = new Thread(() -> {
                        while (!t.isCancelled() && failure.get() == null) {
                            int index = next.getAndIncrement();
                            // Each getAndIncrement yields a distinct index, so no two workers
                            // fetch the same chunk. Finished chunks are passed over without a
                            // request.
                            while (index < chunkCount && done[index]) { // resume: skip done chunks
                                index = next.getAndIncrement();
                            }
                            if (index >= chunkCount) {
                                return;
                            }
                            try {
                                INSTANCE.downloadChunk(
                                        t,
                                        (String) stableUrl.element,
                                        channel,
                                        index);
                                // The flag is set only after downloadChunk returns.
                                // saveState(false) writes at most once every 2 seconds, so after a
                                // crash some finished chunks may be fetched again.
                                done[index] = true;
                                INSTANCE.saveState(false);
                            } catch (Exception e) {
                                failure.compareAndSet(null, e); // abort the siblings too
                            }
                        }
                    });
                    w.start();
                    workers.add(w);
                }
                // Waits for every worker, so the file is not closed while one is still writing.
                for (Thread worker : workers) {
                    worker.join();
                }
                Exception f = failure.get();
                if (f != null) {
                    // Rethrows the first worker error on the coordinator thread, where the outer
                    // catch turns it into failed.
                    throw f;
                }
            } catch (Throwable e) {
                fileError = e;
                throw e;
            } finally {
                CloseableKt.closeFinally(raf, fileError);
            }
            if (t.isCancelled()) {
                return; // cancel() already removed the task and deleted the file
            }
            t.setStatus("done");
            Log.i("ShellDownloader", "done id=" + t.getId() + " bytes=" + t.getTotal()
                    + " s=" + ((System.currentTimeMillis() - startedAt) / 1000));
        } catch (Exception ex) {
            // A cancelled task gets no failed status; cancel has already removed it, so the save
            // below no longer includes it.
            if (t.isCancelled()) {
                return;
            }
            t.setStatus("failed");
            // The reason is link_expired, otherwise the exception message, otherwise the class
            // name. For example, the IOException no size gives the reason no size.
            t.setReason(ex instanceof LinkExpiredException ? "link_expired" : (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage()));
            Log.w("ShellDownloader", "failed id=" + t.getId() + ": " + t.getReason());
        } finally {
            saveState(true);
            DownloadService.Companion.updateService(app);
        }
    }

    /**
     * Fetches one chunk in up to MAX_ATTEMPTS tries. It returns normally when the chunk is
     * complete or the task is cancelled, rethrows an expired link at once, and otherwise throws
     * the last error.
     */
    private void downloadChunk(
            DownloadTask t, String url, FileChannel channel, int index) throws Exception {
        // For chunk 2 of a 5242880-byte file, start is 4194304 and len is 1048576, so the request
        // asks for bytes=4194304-5242879.
        long start = (long) index * CHUNK;
        long len = Math.min((long) CHUNK, t.getTotal() - start);
        Exception lastError = null;
        int attempt = 0;
        while (attempt < MAX_ATTEMPTS) {
            if (t.isCancelled()) {
                return;
            }
            long written = 0;
            try {
                Request req = buildRequest(
                        url, t.getHeaders(), start, start + len - 1);
                Response res = getClient().newCall(req).execute();
                Throwable bodyError = null;
                try {
                    if (res.code() == 403 || res.code() == 404 || res.code() == 410) {
                        throw new LinkExpiredException(res.code());
                    }
                    if (res.code() != 206) {
                        throw new IOException("HTTP " + res.code());
                    }
                    String cr = res.header("Content-Range", null);
                    // The reply must begin at the requested offset, otherwise bytes from another
                    // range would be written at this chunk's position.
                    if (cr == null || !StringsKt.startsWith(cr, "bytes " + start + "-", false)) {
                        throw new IOException("wrong range: " + cr + " for " + start);
                    }
                    ResponseBody body = res.body();
                    InputStream in = body.byteStream();
                    byte[] buf = new byte[64 * 1024];
                    while (written < len) {
                        if (t.isCancelled()) {
                            return;
                        }
                        // Reads at most the bytes this chunk still needs, so surplus body bytes
                        // are never written into the next chunk.
                        int read = in.read(buf, 0, (int) Math.min((long) buf.length, len - written));
                        // If the stream ends before len bytes arrive, written stays short, and the
                        // check below turns that into a failed attempt.
                        if (read < 0) {
                            break;
                        }
                        ByteBuffer bb = ByteBuffer.wrap(buf, 0, read);
                        long position = start + written; // explicit offsets: workers never clobber
                        // FileChannel.write may write fewer bytes than offered, so it loops until
                        // the buffer is empty.
                        while (bb.hasRemaining()) {
                            position += channel.write(bb, position);
                        }
                        written += read;
                        t.getDownloaded().addAndGet(read);
                    }
                } catch (Throwable e) {
                    bodyError = e;
                    throw e;
                } finally {
                    CloseableKt.closeFinally(res, bodyError);
                }
                // A body shorter than the requested range counts as a failed attempt and is
                // retried.
                if (written != len) {
                    throw new IOException("range short: " + written + " of " + len);
                }
                return;
            } catch (LinkExpiredException e) {
                throw e; // an expired link is not retried
            } catch (Exception e) {
                lastError = e;
            }
            t.getDownloaded().addAndGet(-written); // the retry counts these bytes again
            // Exponential back-off: 1000 << attempt is 1, 2, 4 and then 8 seconds. The wait also
            // follows the final attempt, before the error is thrown.
            Thread.sleep(1000L << attempt);
            attempt++;
        }
        // After a full loop lastError holds the error of the last attempt, and that is what the
        // coordinator reports.
        throw lastError != null ? lastError : new IOException("chunk " + index + " failed");
    }

    /**
     * Writes every task as JSON to downloads.json. It is synchronized so coordinators and workers
     * never write at the same time. Without force, a call within 2 seconds of the previous write
     * does nothing; every status change forces a write.
     */
    private synchronized void saveState(boolean force) {
        try {
            long now = System.currentTimeMillis();
            if (!force && now - lastSaveTime < 2000) {
                return;
            }
            lastSaveTime = now;
            JSONArray arr = new JSONArray();
            for (DownloadTask t : tasks.values()) {
                JSONObject o = new JSONObject();
                o.put("id", t.getId());
                o.put("url", t.getUrl());
                o.put("headers", new JSONObject(t.getHeaders()));
                o.put("file", t.getFile().getPath());
                o.put("status", t.getStatus());
                o.put("total", t.getTotal());
                String reason = t.getReason();
                o.put("reason", reason == null ? "" : reason);
                boolean[] chunks = t.getChunks();
                o.put("chunks", chunks == null ? ""
                        : ArraysKt.joinToString(chunks, "", "", "", -1, "...", flag -> flag ? "1" : "0"));
                arr.put(o);
            }
            // The whole list goes to downloads.json.tmp, which is then renamed over
            // downloads.json, so the real file is replaced in one step rather than rewritten in
            // place.
            File tmp = new File(getStateFile().getPath() + ".tmp");
            String s = arr.toString();
            Intrinsics.checkNotNullExpressionValue(s, "toString(...)");
            FilesKt.writeText(tmp, s, Charsets.UTF_8);
            tmp.renameTo(getStateFile());
        } catch (Throwable e) {
            // Any failure, including a checked one, leaves unchanged, so callers need no throws
            // clause.
            throw sneakyThrow(e);
        }
    }

    /**
     * Time of the last write, shared by all tasks and read and set only inside the synchronized
     * saveState.
     */
    private static long lastSaveTime;

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the original exception propagate as is; the RuntimeException
        // return type only allows callers to write throw sneakyThrow(e).
        throw (T) thrown;
    }

    /**
     * Signals a 403, 404 or 410 reply. Because it is an IOException, generic handlers would also
     * catch it, so downloadChunk catches it first to avoid retrying.
     */
    public static final class LinkExpiredException extends IOException {
        public LinkExpiredException(int code) {
            super("link answered HTTP " + code);
        }
    }
}
