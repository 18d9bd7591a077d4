package quavefen

import kmpcommon.log.Logger

import quavefen.internal.defaultIODispatcher

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineDispatcher

import okhttp3.Cache
import okhttp3.CookieJar
import okhttp3.Request
import okhttp3.Response

/**
 * 요청 실행과 클라이언트 설정(인터셉터, 캐시, 쿠키, TLS, 리다이렉트, 타임아웃, 디스패처, 로거)을 묶는 HTTP 클라이언트.
 *
 * 호출마다 redirect 정책과 execute 타임아웃을 지정할 수 있다. [BaseBuilder]의 기본값은 양쪽 리다이렉트를 모두 따르는 [RedirectOptions]와 15초 [Duration] 제한이다.
 *
 * 생성: [create]는 [BaseBuilder]를 설정한 뒤 [BaseBuilder.build]를 수행한다.
 */
interface QuaveFenClient {
    /** 클라이언트 전체에 적용되는 인터셉터와 네트워크 인터셉터. */
    val interceptors: List<AsyncInterceptor>
    val networkInterceptors: List<AsyncInterceptor>

    /**
     * 응답 cache. 없으면 `null`.
     */
    val cache: Cache?

    /** Cookie 저장소를 지정한다(기본: 사용하지 않음). */
    val cookieJar: CookieJar

    /** TLS 설정. */
    val sslConfig: SslConfig

    /** [execute]에서 리다이렉트 정책을 지정하지 않을 때 사용하는 기본값. */
    val defaultRedirectOptions: RedirectOptions

    /**
     * 호출당 execute timeout의 기본값.
     */
    val defaultExecuteTimeout: Duration?
    /** 적용할 Client 레벨 [CoroutineDispatcher] (기본값은 플랫폼 IO 디스패처임) */
    val defaultDispatcher: CoroutineDispatcher
    val logger: Logger?

    /**
     * [Request]를 실행한다. [options]와 [timeout]은 클라이언트의 기본값을 재정의한다.
     *
     * @param request 실행할 OkHttp [Request] 객체.
     * @param options 이 호출에 적용할 redirect 규칙.
     * @param timeout 이 호출에 적용할 timeout.
     * @return 응답 [Response]
     */
    suspend fun execute(
        request: Request,
        options: RedirectOptions = defaultRedirectOptions,
        timeout: Duration? = defaultExecuteTimeout,
    ): Response
    fun newBuilder(): BaseBuilder<out QuaveFenClient>

    abstract class BaseBuilder<T : QuaveFenClient> {
        val interceptors: MutableList<AsyncInterceptor>
        val networkInterceptors: MutableList<AsyncInterceptor>
        var cache: Cache?
        var cookieJar: CookieJar
        var sslConfig: SslConfig
        var defaultRedirectOptions: RedirectOptions
        var defaultExecuteTimeout: Duration?
        val defaultDispatcher: CoroutineDispatcher
        var logger: Logger?

        constructor() {
            interceptors = mutableListOf()
            networkInterceptors = mutableListOf()
            cache = null
            cookieJar = CookieJar.NO_COOKIES
            sslConfig = SslConfig()
            // By default both protocol redirects and same-protocol redirects are followed.
            defaultRedirectOptions = RedirectOptions(followSslRedirects = true, followRedirects = true)
            // Each call gets 15 seconds unless execute is given another timeout; null disables it.
            defaultExecuteTimeout = 15.seconds
            defaultDispatcher = defaultIODispatcher
            logger = null
        }

        // Interceptor lists are copied, so adding to them doesn't affect the source client. Cache,
        // cookieJar, sslConfig and dispatcher share the same instances.
        internal constructor(copy: T) {
            interceptors = copy.interceptors.toMutableList()
            networkInterceptors = copy.networkInterceptors.toMutableList()
            cache = copy.cache
            cookieJar = copy.cookieJar
            sslConfig = copy.sslConfig
            defaultRedirectOptions = copy.defaultRedirectOptions
            defaultExecuteTimeout = copy.defaultExecuteTimeout
            defaultDispatcher = copy.defaultDispatcher
            logger = copy.logger
        }

        abstract fun build(): T
    }

    /**
     * This empty companion lets create be called as QuaveFenClient.create { ... }.
     */
    companion object
}

fun QuaveFenClient.Companion.create(configure: QuaveFenClient.BaseBuilder<*>.() -> Unit): QuaveFenClient {
    val builder = Builder()
    // The builder is local and every setting is applied before build, so the returned client can't
    // be changed through it.
    builder.configure()
    return builder.build()
}
