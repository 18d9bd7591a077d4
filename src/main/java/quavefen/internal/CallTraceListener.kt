package quavefen.internal

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

import kmpcommon.log.Logger

import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol

/**
 * Writes the connection phases of an OkHttp call (DNS, connect, TLS handshake, connect failure)
 * to the [HttpCallLog] that its request carries, below INFO.
 */
internal class CallTraceListener(private val log: HttpCallLog) : EventListener() {
    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        trace("dns $domainName -> ${inetAddressList.joinToString { it.hostAddress }}")
    }

    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
        trace("connected $inetSocketAddress ($protocol)")
    }

    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        trace("tls ${handshake?.tlsVersion}")
    }

    override fun connectFailed(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
        ioe: IOException,
    ) {
        trace("connect failed $inetSocketAddress", ioe)
    }

    private fun trace(message: String, throwable: Throwable? = null) =
        log.log(Logger.Level.DEBUG, message, throwable)

    companion object {
        /** Traces only calls whose request carries an [HttpCallLog]; others get [EventListener.NONE]. */
        val factory = EventListener.Factory { call ->
            call.request().tag(HttpCallLog::class)?.let { CallTraceListener(it) } ?: EventListener.NONE
        }
    }
}
