// Stand-in for the outside library kmpcommon, which no registry serves: only the members quavefen calls.
package kmpcommon.io

import okio.Buffer
import okio.BufferedSink

/**
 * A suspending byte source.
 */
interface AsyncSource {
    /** Reads up to [byteCount] bytes into [sink]; returns the count read, or -1 at the end. */
    suspend fun read(sink: Buffer, byteCount: Long): Long

    fun close()
}

/** Reads [source] to its end into this sink; returns the number of bytes written. */
suspend fun BufferedSink.writeAll(source: AsyncSource): Long {
    val buffer = Buffer()
    var total = 0L
    while (true) {
        val read = source.read(buffer, 8192L)
        if (read == -1L) break
        total += read
        write(buffer, buffer.size)
    }
    return total
}
