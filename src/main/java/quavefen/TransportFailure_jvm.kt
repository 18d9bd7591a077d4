package quavefen

import java.io.EOFException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

import quavefen.internal.http.TransportIOException

import okhttp3.internal.http2.StreamResetException

/**
 * Whether this failure came from the transport (timeouts, cut-off responses, DNS, stream
 * resets, TLS, broken sockets) rather than from the request itself.
 */
public fun Throwable.isTransportFailure(): Boolean = when (this) {
    is HttpTimeoutException,
    is TransportIOException,
    is InterruptedIOException,
    is UnknownHostException,
    -> true

    // HTTP/2 stream reset by the peer.
    is StreamResetException -> true

    is SSLException -> true

    is SocketException -> !isFileDescriptorExhaustion(this)

    else -> isPeerClosedBeforeHead(this)
}

/** Builds the cut-off failure from a raw mid-read [IOException] (clean FIN or reset). */
internal fun cutOffResponse(cause: IOException): TransportIOException =
    TransportIOException(cause.message ?: "connection lost mid-response", cause)

// "Too many open files" (EMFILE) / "… in system" (ENFILE): the process ran out of file
// descriptors, which is not a transport failure.
private fun isFileDescriptorExhaustion(e: SocketException): Boolean {
    // A SocketException with no message still counts as a transport failure.
    val m = e.message ?: return false
    // Plain substring match, so any message that mentions these names is excluded from transport
    // failures.
    return m.contains("Too many open files") || m.contains("EMFILE") || m.contains("ENFILE")
}

// A bare IOException("unexpected end of stream…") caused by an EOFException: the peer
// closed the connection before the response head arrived. The exact-class match keeps
// IOException subclasses out.
private fun isPeerClosedBeforeHead(e: Throwable): Boolean {
    if (e.javaClass != IOException::class.java) return false
    val cause = e.cause
    // Both conditions must hold: the EOFException cause and the message prefix. Either one alone
    // returns false.
    return cause is EOFException &&
        e.message?.startsWith("unexpected end of stream") == true
}
