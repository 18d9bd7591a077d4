package quavefen

import java.io.EOFException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import kmpcommon.log.Logger
import quavefen.internal.AsyncChain
import quavefen.internal.CallTraceListener
import kotlin.coroutines.resumeWithException
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Cache
import okhttp3.CookieJar
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * A [QuaveFenClient] backed by an OkHttp [OkHttpClient] on JVM and Android.
 *
 * The underlying [okHttp] is built once at construction from the builder's OkHttp builder, cache,
 * cookie jar, default redirect options and [sslConfig]. Clients for other redirect options are derived
 * from it on first use and reused afterwards.
 *
 * [interceptors] run in an [AsyncChain] around the OkHttp call. [networkInterceptors] are driven by a
 * single OkHttp *network* interceptor ([NetworkInterceptorBridge]) once for every request OkHttp sends
 * over the network.
 *
 * When a per-call timeout is given, OkHttp's read timeout for that call is set to ~90% of it (see
 * [ReadTimeout]), and the whole call is additionally bounded by [withExecuteTimeout] with the
 * unadjusted timeout.
 */
public class OkQuaveFenClient(
    builder: Builder,
) : QuaveFenClient {
    /**
     * Copied so that later changes to the builder do not affect this client.
     */
    override val interceptors: List<AsyncInterceptor> = builder.interceptors.toList()
    override val networkInterceptors: List<AsyncInterceptor> = builder.networkInterceptors.toList()
    override val cache: Cache? = builder.cache
    override val cookieJar: CookieJar = builder.cookieJar
    override val sslConfig: SslConfig = builder.sslConfig
    override val defaultRedirectOptions: RedirectOptions = builder.defaultRedirectOptions
    override val defaultExecuteTimeout: Duration? = builder.defaultExecuteTimeout
    override val defaultDispatcher: CoroutineDispatcher = builder.defaultDispatcher
    override val logger: Logger? = builder.logger

    /** The underlying OkHttp client. */
    public val okHttp: OkHttpClient = run {
        val b = builder.okHttpBuilder
            .cache(builder.cache)
            .cookieJar(builder.cookieJar)
            .followRedirects(defaultRedirectOptions.followRedirects)
            .followSslRedirects(defaultRedirectOptions.followSslRedirects)
        sslConfig.applyTo(b)
        // A builder copied from an existing client already holds the bridge, and adding another
        // would run the network interceptors twice.
        if (b.networkInterceptors().none { it is NetworkInterceptorBridge }) {
            b.addNetworkInterceptor(NetworkInterceptorBridge())
        }
        // The bridges are installed only once, even when the OkHttp builder comes from an existing client.
        if (b.interceptors().none { it is ReadTimeoutBridge }) {
            b.addInterceptor(ReadTimeoutBridge())
        }
        // Call tracing is only enabled when an HttpLogInterceptor is installed.
        if (builder.interceptors.any { it is HttpLogInterceptor }) b.eventListenerFactory(CallTraceListener.factory)
        b.build()
    }

    private val clients = arrayOfNulls<OkHttpClient>(3)

    init {
        // Seeds the default options' slot so those calls reuse okHttp rather than deriving a copy.
        clients[redirectIndex(defaultRedirectOptions)] = okHttp
    }

    /**
     * With followRedirects off, followSslRedirects has no effect, so both such options share slot
     * 0.
     */
    private fun redirectIndex(options: RedirectOptions): Int = when {
        !options.followRedirects -> 0
        !options.followSslRedirects -> 1
        else -> 2
    }

    internal fun clientFor(options: RedirectOptions): OkHttpClient {
        val index = redirectIndex(options)
        // The first read is unlocked; the second read under the lock keeps two racing callers from
        // building separate clients for one slot.
        clients[index]?.let { return it }
        synchronized(clients) {
            clients[index]?.let { return it }
            return okHttp.newBuilder()
                .followRedirects(options.followRedirects)
                .followSslRedirects(options.followSslRedirects)
                .build()
                .also { clients[index] = it }
        }
    }

    override suspend fun execute(
        request: Request,
        options: RedirectOptions,
        timeout: Duration?,
    ): Response = withContext(defaultDispatcher) {
        val asyncChain = AsyncChain(
            interceptors = interceptors,
            index = 0,
            proceed = { beforeNetworkRequest ->
                suspendCancellableCoroutine { cont ->
                    // Tags are only added when there are network interceptors to bridge or a per-call
                    // timeout to apply; otherwise the request is sent unchanged.
                    val request = if (networkInterceptors.isEmpty() && timeout == null) {
                        beforeNetworkRequest
                    } else {
                        beforeNetworkRequest.newBuilder().apply {
                            if (networkInterceptors.isNotEmpty()) {
                                tag(OkQuaveFenClient::class, this@OkQuaveFenClient)
                                tag(RedirectOptions::class, options)
                                // Lets NetworkInterceptorBridge parent its blocking job on this
                                // coroutine.
                                tag(Job::class, cont.context.job)
                            }
                            if (timeout != null) tag(ReadTimeout::class, ReadTimeout(timeout))
                        }.build()
                    }
                    val call = clientFor(options).newCall(request)
                    // Cancelling the caller cancels the blocking OkHttp call.
                    cont.invokeOnCancellation { call.cancel() }
                    try {
                        val resp = call.execute()
                        // A response that arrives after cancellation is closed instead of delivered.
                        cont.resume(resp) { _, _, _ -> resp.close() }
                    } catch (e: Throwable) {
                        val mapped = when {
                            // A socket timeout is mapped only when a per-call timeout was set;
                            // otherwise it surfaces unchanged.
                            timeout != null && e is SocketTimeoutException ->
                                HttpTimeoutException("no response within $timeout").apply { initCause(e) }
                            e is EOFException -> cutOffResponse(e)
                            else -> e
                        }
                        // After cancellation the call was already cancelled through
                        // invokeOnCancellation, so the resulting failure is dropped.
                        if (cont.isActive) cont.resumeWithException(mapped)
                    }
                }
            },
            request,
            options,
        )
        // The whole chain, application interceptors included, runs under the unadjusted timeout,
        // while OkHttp reads use the 90% value from ReadTimeout.
        withExecuteTimeout(timeout) { asyncChain.proceed(request) }
    }

    override fun newBuilder(): Builder = Builder(this)

    public class Builder : QuaveFenClient.BaseBuilder<OkQuaveFenClient> {
        internal val okHttpBuilder: OkHttpClient.Builder

        public constructor(okHttpBuilder: OkHttpClient.Builder) : super() {
            this.okHttpBuilder = okHttpBuilder
        }

        public constructor(copy: OkQuaveFenClient) : super(copy) {
            // Carries over the bridges already installed on the copied client, which the checks
            // during okHttp setup account for.
            okHttpBuilder = copy.okHttp.newBuilder()
        }

        override fun build(): OkQuaveFenClient = OkQuaveFenClient(this)
    }

    /**
     * Carries this call's read timeout via tag to the application-level [ReadTimeoutBridge] interceptor.
     * The read timeout is 90% of the execute timeout, kept between 1 ms and [Int.MAX_VALUE] ms.
     */
    private class ReadTimeout(executeTimeout: Duration) {
        /**
         * 90% of the execute timeout, clamped because withReadTimeout takes an Int. A 10 s timeout
         * gives 9000 ms; a sub-millisecond one gives 0 and becomes 1; very long ones stop at
         * Int.MAX_VALUE.
         */
        val millis: Int =
            (executeTimeout.inWholeMilliseconds * 0.9).toLong().coerceIn(1, Int.MAX_VALUE.toLong()).toInt()
    }

    private class ReadTimeoutBridge : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val timeout = chain.request().tag(ReadTimeout::class)
                ?: return chain.proceed(chain.request())
            return chain.withReadTimeout(timeout.millis, TimeUnit.MILLISECONDS).proceed(chain.request())
        }
    }

    /**
     * Re-drives [networkInterceptors] once per OkHttp-level request against the request actually
     * about to hit the wire.
     */
    internal class NetworkInterceptorBridge : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            // Each tag is set only when network interceptors exist, so a missing tag means the
            // request passes straight through.
            val client = request.tag(OkQuaveFenClient::class) ?: return chain.proceed(request)
            val options = request.tag(RedirectOptions::class) ?: return chain.proceed(request)
            if (client.networkInterceptors.isEmpty()) return chain.proceed(request)
            val parent = request.tag(Job::class) ?: return chain.proceed(request)
            // Blocks the OkHttp thread in a job that is a child of the calling coroutine's job.
            val bridgeJob = SupervisorJob(parent)
            try {
                return runBlocking(bridgeJob) {
                    AsyncChain(
                        interceptors = client.networkInterceptors,
                        index = 0,
                        proceed = { finalRequest -> chain.proceed(finalRequest) },
                        request,
                        options,
                    ).proceed(request)
                }
            } finally {
                bridgeJob.complete()
            }
        }
    }
}

/**
 * JVM [QuaveFenClient.BaseBuilder]: an [OkQuaveFenClient.Builder] over an [OkHttpClient.Builder]
 * that resolves hosts through [Ipv4PreferredDns].
 *
 * Declared as an extension on [QuaveFenClient.Companion] so common code can write
 * `QuaveFenClient.Builder()` and get the engine-specific builder on each platform.
 */
fun QuaveFenClient.Companion.Builder(): QuaveFenClient.BaseBuilder<*> = OkQuaveFenClient.Builder(OkHttpClient.Builder().dns(Ipv4PreferredDns))
