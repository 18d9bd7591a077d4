package quavefen

import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

import kmpcommon.log.Logger

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer

import okhttp3.Request

class HttpLogInterceptorTest {
    private class Line(val level: Logger.Level, val tag: String, val message: String, val throwable: Throwable?)

    private val lines = CopyOnWriteArrayList<Line>()
    private val client = QuaveFenClient.create {
        defaultExecuteTimeout = null
        interceptors += HttpLogInterceptor(object : Logger {
            override fun log(level: Logger.Level, tag: String, message: String, throwable: Throwable?) {
                lines += Line(level, tag, message, throwable)
            }
        })
    }

    @Test fun `J5 each call logs its start, connection trace and one outcome`(): Unit = runBlocking {
        MockWebServer().use { server ->
            server.start()
            server.enqueue(MockResponse(body = "ok"))
            val url = server.url("/log/me")
            val request = Request.Builder().url(url).header("Cookie", "a=1; b=; =x").build()
            client.execute(request).close()
            server.takeRequest()
            assertTrue(lines.all { it.tag == "GET ${url.host}/log/me" })
            assertEquals(listOf("start cookies=a", "200 (http/1.1)"), lines.filter { it.level == Logger.Level.INFO }.map { it.message })
            assertTrue(lines.any { it.level < Logger.Level.INFO && it.message.startsWith("connected") })
            assertFalse(lines.any { "a=1" in it.message || "=x" in it.message })
            lines.clear()

            // A cancelled caller cancels the OkHttp call, so the slow server is not waited for.
            server.enqueue(MockResponse.Builder().headersDelay(30, TimeUnit.SECONDS).build())
            val call = async(start = CoroutineStart.UNDISPATCHED) { client.execute(Request(server.url("/slow"))) }
            server.takeRequest()
            withTimeout(5.seconds) { call.cancel(); call.join() }
            assertEquals("canceled", lines.last().message)
        }
        lines.clear()
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertFailsWith<java.io.IOException> { client.execute(Request("http://127.0.0.1:$closedPort/".toHttpUrl())) }
        val failed = lines.last()
        assertEquals("failed", failed.message)
        assertNotNull(failed.throwable)
        assertTrue(lines.any { it.message.startsWith("connect failed") })
    }
}
