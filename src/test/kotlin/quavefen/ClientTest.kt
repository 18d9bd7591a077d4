package quavefen

import java.nio.file.Files
import java.util.concurrent.TimeUnit

import kmpcommon.io.AsyncSource

import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.runBlocking

import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.SocketEffect

import okhttp3.Cache
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.Headers.Companion.headersOf
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import okio.Buffer

import quavefen.MediaTypeX.toMediaType
import quavefen.RequestBodyX.asOneshotRequestBody
import quavefen.RequestBodyX.toRequestBody

/** An [AsyncInterceptor] from a lambda. */
private fun interceptor(block: suspend (AsyncInterceptor.Chain) -> Response) = object : AsyncInterceptor {
    override suspend fun intercept(chain: AsyncInterceptor.Chain): Response = block(chain)
}

class ClientTest {
    private val server = MockWebServer()

    @BeforeTest fun start() = server.start()

    @AfterTest fun stop() = server.close()

    private fun get(path: String) = Request(server.url(path))

    @Test fun `J1 GET returns the server's status and body, invalid urls are refused`(): Unit = runBlocking {
        server.enqueue(MockResponse(body = "hello"))
        val client = OkQuaveFenClient.Builder(OkHttpClient.Builder()).build()
        val response = client.execute(Request(server.url("/a").toString().toHttpUrl(), headersOf("X-Id", "7")))
        assertEquals(200, response.code)
        assertEquals("hello", response.body.utf8String())
        val recorded = server.takeRequest()
        assertEquals("GET", recorded.method)
        assertEquals("7", recorded.headers["X-Id"])
        assertNull("not a url".toHttpUrlOrNull())
        assertFailsWith<IllegalArgumentException> { "not a url".toHttpUrl() }
    }

    @Test fun `J1 POST sends string and one-shot bodies, which refuse a second write`(): Unit = runBlocking {
        val client = QuaveFenClient.Builder().build()
        val text = "text/plain".toMediaType()
        val source = Buffer().writeUtf8("from source").asOneshotRequestBody(text)
        val async = object : AsyncSource {
            val buffer = Buffer().writeUtf8("from async")
            override suspend fun read(sink: Buffer, byteCount: Long) = buffer.read(sink, byteCount)
            override fun close() {}
        }.asOneshotRequestBody(text, 10)
        for ((body, expected) in listOf("plain".toRequestBody(text) to "plain", source to "from source", async to "from async")) {
            server.enqueue(MockResponse())
            client.execute(Request.Builder().url(server.url("/p")).post(body).build()).close()
            val recorded = server.takeRequest()
            assertEquals("POST", recorded.method)
            assertEquals(expected, recorded.body?.utf8())
        }
        assertFailsWith<IllegalStateException> { source.writeTo(Buffer()) }
        assertFailsWith<IllegalStateException> { async.writeTo(Buffer()) }
    }

    @Test fun `J2 interceptors run in order and may replace the request and response, network ones per hop`(): Unit = runBlocking {
        val order = mutableListOf<String>()
        val hops = mutableListOf<String>()
        val client = QuaveFenClient.create {
            interceptors += interceptor { chain ->
                order += "first"
                val response = chain.proceed(chain.request.newBuilder().header("X-Rewritten", "yes").build())
                response.newBuilder().header("X-Replaced", "yes").build()
            }
            interceptors += interceptor { chain ->
                order += "second:" + chain.request.header("X-Rewritten")
                chain.proceed(chain.request)
            }
            networkInterceptors += interceptor { chain ->
                hops += chain.request.url.encodedPath
                chain.proceed(chain.request)
            }
        }
        server.enqueue(MockResponse(code = 302, headers = headersOf("Location", "/b")))
        server.enqueue(MockResponse(body = "b"))
        val response = client.execute(get("/a"))
        assertEquals("b", response.body.utf8String())
        assertEquals("yes", response.header("X-Replaced"))
        assertEquals(listOf("first", "second:yes"), order)
        assertEquals(listOf("/a", "/b"), hops)
        assertEquals("yes", server.takeRequest().headers["X-Rewritten"])
    }

    @Test fun `J3 redirects are followed by default, and per call options can return the 3xx`(): Unit = runBlocking {
        val client = QuaveFenClient.create { }
        server.enqueue(MockResponse(code = 302, headers = headersOf("Location", "/b")))
        server.enqueue(MockResponse(body = "b"))
        assertEquals(200, client.execute(get("/a")).code)
        server.enqueue(MockResponse(code = 302, headers = headersOf("Location", "/b")))
        assertEquals(302, client.execute(get("/a"), RedirectOptions(false, false)).code)
        assertEquals(3, server.requestCount)
    }

    @Test fun `J4 a server slower than the per-call timeout gives HttpTimeoutException`(): Unit = runBlocking {
        val client = QuaveFenClient.create { }
        server.enqueue(MockResponse.Builder().headersDelay(2, TimeUnit.SECONDS).build())
        assertFailsWith<HttpTimeoutException> { client.execute(get("/slow"), timeout = 300.milliseconds) }
    }

    @Test fun `J7 a cacheable response is served from the cache, cookies reach the jar and return`(): Unit = runBlocking {
        val jar = object : CookieJar {
            val cookies = mutableMapOf<String, Cookie>()
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) = cookies.forEach { this.cookies[it.name] = it }
            override fun loadForRequest(url: HttpUrl) = cookies.values.toList()
        }
        val client = QuaveFenClient.create {
            cache = Cache(Files.createTempDirectory("cache").toFile(), 1L shl 20)
            cookieJar = jar
        }
        server.enqueue(MockResponse(headers = headersOf("Cache-Control", "max-age=60", "Set-Cookie", "s=1"), body = "c"))
        assertEquals("c", client.execute(get("/c")).body.utf8String())
        val cached = client.execute(get("/c"))
        assertEquals("c", cached.body.utf8String())
        assertNotNull(cached.cacheResponse)
        assertEquals(1, server.requestCount)
        assertEquals("1", jar.cookies["s"]?.value)
        server.enqueue(MockResponse())
        client.execute(get("/other")).close()
        server.takeRequest()
        assertEquals("s=1", server.takeRequest().headers["Cookie"])
    }

    @Test fun `J8 a derived client keeps the source's settings and adds its own`(): Unit = runBlocking {
        val calls = mutableListOf<String>()
        val source = QuaveFenClient.create {
            defaultExecuteTimeout = null
            interceptors += interceptor { calls += "source"; it.proceed(it.request) }
            networkInterceptors += interceptor { calls += "network"; it.proceed(it.request) }
        }
        val derived = source.newBuilder().apply {
            interceptors += interceptor { calls += "derived"; it.proceed(it.request) }
        }.build()
        assertNull(derived.defaultExecuteTimeout)
        server.enqueue(MockResponse())
        derived.execute(get("/d")).close()
        assertEquals(listOf("source", "derived", "network"), calls)
        calls.clear()
        server.enqueue(MockResponse())
        source.execute(get("/s")).close()
        assertEquals(listOf("source", "network"), calls)
    }

    @Test fun `J9 asyncSource reads the body to its end, and a cut-off body is a transport failure`(): Unit = runBlocking {
        val client = QuaveFenClient.create { }
        server.enqueue(MockResponse(body = "streamed body"))
        val source = client.execute(get("/s")).body.asyncSource()
        val sink = Buffer()
        while (source.read(sink, 4) != -1L) Unit
        source.close()
        assertEquals("streamed body", sink.readUtf8())
        server.enqueue(
            MockResponse.Builder().body("short").setHeader("Content-Length", 100)
                .onResponseEnd(SocketEffect.ShutdownConnection).build()
        )
        val cut = client.execute(get("/cut")).body.asyncSource()
        val failure = assertFailsWith<java.io.IOException> { while (cut.read(Buffer(), 4) != -1L) Unit }
        assertTrue(failure.isTransportFailure())
    }
}
