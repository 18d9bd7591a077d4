package quavefen

import java.io.EOFException
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLHandshakeException

import kotlin.test.Test
import kotlin.test.assertEquals

import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.StreamResetException

import quavefen.internal.http.TransportIOException

class TransportFailureTest {
    @Test fun `J10 transport failures and retryable status codes are told apart`() {
        val transport = listOf(
            HttpTimeoutException("slow"),
            TransportIOException("cut", null),
            SocketTimeoutException(),
            UnknownHostException("nowhere"),
            StreamResetException(ErrorCode.CANCEL),
            SSLHandshakeException("bad cert"),
            SocketException("Connection reset"),
            SocketException(),
            IOException("unexpected end of stream on http://x/", EOFException()),
        )
        val notTransport = listOf(
            SocketException("Too many open files"),
            IOException("unexpected end of stream on http://x/"),
            IOException("closed", EOFException()),
            EOFException("unexpected end of stream"),
            IllegalStateException("bug"),
        )
        assertEquals(transport.map { true }, transport.map { it.isTransportFailure() })
        assertEquals(notTransport.map { false }, notTransport.map { it.isTransportFailure() })
        assertEquals(
            listOf(true, true, true, false, false),
            listOf(500, 503, 429, 404, 499).map { HttpStatusException(it).retryable },
        )
    }
}
