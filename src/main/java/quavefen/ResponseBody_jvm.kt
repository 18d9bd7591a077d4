package quavefen

import java.io.EOFException
import java.net.ProtocolException

import kmpcommon.io.AsyncSource

import quavefen.internal.runIoInterruptible

import okhttp3.ResponseBody

import okio.Buffer
import okio.BufferedSource

/**
 * Adapts an OkHttp [ResponseBody] to the common, non-blocking [AsyncSource] surface.
 * Reads route through [runIoInterruptible] so they stay cancellable.
 */
public fun ResponseBody.asyncSource(): AsyncSource {
    // One source is taken up front and shared by every read and by close.
    val okSource = source()
    return object : AsyncSource {
        override suspend fun read(sink: Buffer, byteCount: Long): Long = runIoInterruptible {
            try {
                // Returns -1 at a clean end of body; a truncated body throws instead.
                okSource.read(sink, byteCount)
            } catch (e: EOFException) {
                throw cutOffResponse(e)
            } catch (e: ProtocolException) {
                // Broken framing mid-body is treated as the same cut-off response.
                throw cutOffResponse(e)
            }
        }
        override fun close() = okSource.close()
    }
}

/** [okhttp3.ResponseBody.string] under the cancellable-I/O guarantee. */
public suspend fun ResponseBody.utf8String(): String = runIoInterruptible {
    try {
        // Reads the whole body into memory and closes it, so a second call fails.
        string()
    } catch (e: EOFException) {
        throw cutOffResponse(e)
    } catch (e: ProtocolException) {
        throw cutOffResponse(e)
    }
}
