package quavefen

import java.util.concurrent.atomic.AtomicBoolean

import kmpcommon.io.AsyncSource
import kmpcommon.io.writeAll

import kotlinx.coroutines.runBlocking

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody as okToRequestBody

import okio.BufferedSink
import okio.Source

/** Small OkHttp [RequestBody] helpers. */
object RequestBodyX {

    /** Creates a UTF-8 [RequestBody] with the given [contentType]. */
    fun String.toRequestBody(contentType: MediaType): RequestBody = okToRequestBody(contentType)

    /**
     * Creates a one-shot [Source] JVM body for OkHttp.
     *
     * [contentLength] must be the exact HTTP `Content-Length` when non-negative. Negative values leave
     * [contentLength] unset and stream as OkHttp chunked body.
     */
    fun Source.asOneshotRequestBody(contentType: MediaType? = null, contentLength: Long = -1): RequestBody =
        object : RequestBody() {
            // Guards the single write. The source drains as it is read, so a second writeTo fails
            // instead of sending an empty or partial body.
            private val opened = AtomicBoolean(false)

            override fun contentType(): MediaType? = contentType

            override fun contentLength(): Long = contentLength

            override fun writeTo(sink: BufferedSink) {
                // compareAndSet lets only the first caller write, even if writeTo is reached from
                // two threads.
                if (opened.compareAndSet(false, true)) {
                    sink.writeAll(this@asOneshotRequestBody)
                } else {
                    throw IllegalStateException("One-shot request body was consumed")
                }
            }

            // Tells OkHttp this body cannot be written a second time.
            override fun isOneShot(): Boolean = true
        }

    /** Adapts an [AsyncSource] to OkHttp's blocking request-body contract for one JVM write pass. */
    fun AsyncSource.asOneshotRequestBody(contentType: MediaType? = null, contentLength: Long = -1): RequestBody =
        object : RequestBody() {
            private val opened = AtomicBoolean(false)

            override fun contentType(): MediaType? = contentType

            override fun contentLength(): Long = contentLength

            override fun writeTo(sink: BufferedSink) {
                if (opened.compareAndSet(false, true)) {
                    // writeTo cannot suspend, so the suspending write runs under runBlocking on
                    // the calling thread.
                    runBlocking { sink.writeAll(this@asOneshotRequestBody) }
                } else {
                    throw IllegalStateException("One-shot request body was consumed")
                }
            }

            override fun isOneShot(): Boolean = true
        }
}
