/*
 * open sends a probe for the first range, caches any redirect target in the shared redirects map, and
 * reads the resource total from Content-Range. The probe then streams that first range while
 * scheduleFetch queues further ranges as futures on a shared daemon pool. read drains the probe
 * first, then takes futures in FIFO order and queues one more range each time a chunk is taken.
 * The read state is reset by open and cleared by close. When delegate is set, it answers read,
 * getUri and getResponseHeaders.
 */
package app.media

import android.net.Uri
import android.util.Log
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener
import java.io.IOException
import java.util.ArrayDeque
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * [DataSource] that, when the server reports a total size in Content-Range,
 * serves the request through parallel HTTP range requests of up to 2 MiB and
 * hands the chunks out in order. Without a usable Content-Range the request is
 * passed to a plain upstream source.
 */
class RangeDataSource(private val upstreamFactory: HttpDataSource.Factory) : DataSource {

    class Factory(private val upstreamFactory: HttpDataSource.Factory) : DataSource.Factory {
        override fun createDataSource() = RangeDataSource(upstreamFactory)
    }

    /**
     * These listeners are attached to every upstream source created here, including fetch sources
     * on pool threads.
     */
    private val listeners = mutableListOf<TransferListener>()
    private var delegate: DataSource? = null

    private var dataSpec: DataSpec? = null
    /** Final URL after redirects. */
    private var resolvedUri: Uri? = null
    private var responseHeaders: Map<String, List<String>> = emptyMap()

    /**
     * An absolute end offset in the resource, not a byte count; open returns this minus the start
     * position.
     */
    private var contentLength = 0L
    /**
     * Absolute offset of the first byte not yet scheduled; it grows by each scheduled range's
     * length.
     */
    private var nextFetchPos = 0L
    private val pendingFetches = ArrayDeque<Future<ByteArray>>()

    private var currentChunk: ByteArray? = null
    private var chunkOffset = 0

    /** Source left open by the probe; serves the first range before the
     *  prefetched chunks. */
    private var rangeSource: DataSource? = null
    private var remainingInRange = 0L

    override fun addTransferListener(listener: TransferListener) {
        listeners.add(listener)
    }

    @Throws(HttpDataSource.HttpDataSourceException::class)
    override fun open(dataSpec: DataSpec): Long {
        this.dataSpec = dataSpec
        // For example, an unbounded request probes 2 MiB and a 500-byte request probes 500 bytes.
        val rangeLen = if (dataSpec.length == C.LENGTH_UNSET.toLong()) RANGE_CHUNK
                       else minOf(RANGE_CHUNK, dataSpec.length)
        val t0 = System.currentTimeMillis()
        val cachedUri = redirects[dataSpec.uri]
        var probe = upstreamFactory.createDataSource().also { d -> listeners.forEach(d::addTransferListener) }
        try {
            val spec = dataSpec.subrange(0, rangeLen)
            probe.open(if (cachedUri != null) spec.withUri(cachedUri) else spec)
        } catch (e: IOException) {
            if (cachedUri == null) throw e
            // The cached redirect target failed: forget it and retry the original URI.
            redirects.remove(dataSpec.uri)
            probe = upstreamFactory.createDataSource().also { d -> listeners.forEach(d::addTransferListener) }
            probe.open(dataSpec.subrange(0, rangeLen))
        }
        val finalUri = probe.uri
        resolvedUri = finalUri
        // Only a changed URI is stored, so later opens of the same URI go straight to the redirect
        // target.
        if (finalUri != null && finalUri != dataSpec.uri) redirects[dataSpec.uri] = finalUri
        responseHeaders = probe.responseHeaders

        // total from "bytes 0-N/TOTAL"; "*" or a missing header means no ranged
        // serving — hand the open to a plain upstream source as-is.
        val total = responseHeaders.entries
            .firstOrNull { it.key.equals("Content-Range", true) }
            ?.value?.firstOrNull()?.substringAfterLast('/')?.toLongOrNull()
        if (total == null) {
            probe.close()
            val d = upstreamFactory.createDataSource().also { ds -> listeners.forEach(ds::addTransferListener) }
            delegate = d
            return d.open(dataSpec)
        }

        contentLength = if (dataSpec.length != C.LENGTH_UNSET.toLong())
            // For example, with a total of 10 MB, position 1 MB and length 3 MB, contentLength is
            // 4 MB, so fetches stop there.
            minOf(total, dataSpec.position + dataSpec.length) else total
        val openSpec = dataSpec.withUri(resolvedUri ?: dataSpec.uri)

        rangeSource = probe
        // Clamped so a resource that ends inside the first range is not over-read.
        remainingInRange = minOf(rangeLen, contentLength - dataSpec.position)
        currentChunk = null
        chunkOffset = 0
        nextFetchPos = dataSpec.position + remainingInRange
        // For a 10,000,000-byte resource at position 0, this queues ranges at 2, 4, 6 and 8 MiB,
        // the last one 1,611,392 bytes long.
        while (pendingFetches.size < RANGE_PREFETCH && nextFetchPos < contentLength)
            scheduleFetch(openSpec)
        Log.i("ShellRanges", "open pos=${dataSpec.position} total=$total " +
            "ms=${System.currentTimeMillis() - t0} cached=${cachedUri != null}")
        return contentLength - dataSpec.position
    }

    /** Reads exactly [length] bytes from [source], failing if it ends early. */
    private fun readFully(source: DataSource, length: Int): ByteArray {
        val bytes = ByteArray(length)
        var total = 0
        while (total < length) {
            val read = source.read(bytes, total, length - total)
            // END_OF_INPUT is not added to total, so the short-count check below reports the early
            // end.
            if (read == C.RESULT_END_OF_INPUT) break
            total += read
        }
        if (total < length) throw IOException("range short: $total of $length")
        return bytes
    }

    private fun scheduleFetch(spec: DataSpec) {
        val pos = nextFetchPos
        // The last range is clamped to contentLength, so len stays positive while nextFetchPos <
        // contentLength.
        val len = minOf(RANGE_CHUNK, contentLength - pos)
        nextFetchPos += len
        // pos and len are captured as locals because nextFetchPos moves on before the task runs.
        pendingFetches.add(threadPool.submit(Callable {
            val d = upstreamFactory.createDataSource()
            listeners.forEach { d.addTransferListener(it) }
            try {
                d.open(spec.buildUpon().setPosition(pos).setLength(len).build())
                readFully(d, len.toInt())
            } finally {
                d.close()
            }
        }))
    }

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        // After a fallback open, every read goes straight to the plain source.
        delegate?.let { return it.read(buffer, offset, readLength) }
        if (readLength == 0) return 0

        rangeSource?.let { s ->
            if (remainingInRange > 0L) {
                // Capped at remainingInRange so the probe never yields bytes that belong to the
                // first queued chunk.
                val r = s.read(buffer, offset, minOf(readLength.toLong(), remainingInRange).toInt())
                if (r == C.RESULT_END_OF_INPUT) throw IOException("range short: $remainingInRange left")
                remainingInRange -= r
                return r
            }
            s.close() // first range drained — continue with the prefetched chunks
            rangeSource = null
        }

        var chunk = currentChunk
        while (chunk == null || chunkOffset >= chunk.size) {
            // An empty queue means every range has been handed out.
            val f = pendingFetches.poll() ?: return C.RESULT_END_OF_INPUT
            chunk = try {
                // Bounded so a stalled fetch cannot block the reader indefinitely.
                f.get(30L, TimeUnit.SECONDS)
            } catch (e: Exception) {
                // Unwraps the ExecutionException so that an IOException raised by the fetch
                // reaches the caller as is; timeouts and cancellation are wrapped instead.
                throw e.cause as? IOException ?: IOException("range fetch failed", e)
            }
            currentChunk = chunk
            chunkOffset = 0
            val spec = dataSpec
            // Scheduling one fetch per consumed chunk keeps up to RANGE_PREFETCH ranges in flight
            // ahead of the reader.
            if (spec != null && nextFetchPos < contentLength)
                scheduleFetch(spec.withUri(resolvedUri ?: spec.uri))
            // An empty chunk ends the stream.
            if (chunk!!.isEmpty()) return C.RESULT_END_OF_INPUT
        }
        val n = minOf(readLength, chunk.size - chunkOffset)
        chunk.copyInto(buffer, offset, chunkOffset, chunkOffset + n)
        chunkOffset += n
        return n
    }

    override fun getUri(): Uri? = delegate?.uri ?: resolvedUri

    override fun getResponseHeaders(): Map<String, List<String>> = delegate?.responseHeaders ?: responseHeaders

    override fun close() {
        delegate?.close()
        delegate = null
        rangeSource?.close()
        rangeSource = null
        // cancel(true) interrupts running fetches, and their sources are still closed by the
        // finally block in scheduleFetch.
        pendingFetches.forEach { it.cancel(true) }
        pendingFetches.clear()
        currentChunk = null
    }

    companion object {
        /**
         * 2L shl 20 = 2 × 2^20 = 2,097,152 bytes.
         */
        private const val RANGE_CHUNK = 2L shl 20
        private const val RANGE_PREFETCH = 8
        /**
         * Daemon threads keep idle workers from holding the process open, and the pool is shared
         * by all instances.
         */
        private val threadPool = Executors.newCachedThreadPool { r -> Thread(r, "shell-ranges").apply { isDaemon = true } }

        /** Redirect targets by original URI, shared by all instances. */
        private val redirects = ConcurrentHashMap<Uri, Uri>()
    }
}
