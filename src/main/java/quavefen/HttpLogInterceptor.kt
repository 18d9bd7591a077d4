package quavefen

import java.util.concurrent.CancellationException

import kmpcommon.log.Logger

import quavefen.internal.HttpCallLog
import quavefen.internal.withCallLog

import okhttp3.Request
import okhttp3.Response

/**
 * quavefen 호출용 call-scoped 로깅 인터셉터.
 *
 * 호출마다 [HttpCallLog]를 만들어 시작과 결과(응답 코드/프로토콜, 취소, 실패)를 로깅한다.
 * 요청의 cookie는 값 없이 이름만 기록한다.
 *
 * @param logger 호출 생명주기를 기록할 kmpcommon [Logger].
 */
class HttpLogInterceptor(private val logger: Logger) : AsyncInterceptor {
    /**
     * 로깅 인터셉터의 호출 로깅을 수행하는 [AsyncInterceptor.intercept] 구현.
     * @param chain 요청 및 응답을 처리하는 [Chain] 인자.
     * @return 응답
     */
    override suspend fun intercept(chain: AsyncInterceptor.Chain): Response {
        val request = chain.request
        // 로그 태그: `method host/path`
        val call = HttpCallLog(
            logger = logger,
            location = "${request.method} ${request.url.host}${request.url.encodedPath}"
        )
        // Only cookie names are logged, so cookie values never reach the log.
        val cookies = cookieNames(request.headers("Cookie"))
        call.log(
            Logger.Level.INFO,
            if (cookies.isEmpty()) "start" else "start cookies=$cookies"
        )
        val response = try {
            // The request sent on carries this call's log, not the original request.
            chain.proceed(request.withCallLog(call))
        } catch (e: CancellationException) {
            call.log(Logger.Level.INFO, "canceled")
            throw e
        } catch (e: Throwable) {
            call.log(Logger.Level.INFO, "failed", e)
            throw e
        }
        // Reached only on success, so every call logs exactly one outcome line.
        call.log(Logger.Level.INFO, "${response.code} (${response.protocol})")
        return response
    }

    /**
     * 전달된 헤더에서 값이 비어 있지 않은 cookie의 name 만 추출한다.
     * @param headers `Cookie` 헤더 값 리스트
     * @return 콤마로 구분된 cookie name 문자열 값
     */
    private fun cookieNames(headers: List<String>): String = headers
        .asSequence()
        .flatMap { it.splitToSequence(';') }
        .mapNotNull { pair ->
            val eq = pair.indexOf('=')
            // Drops pairs with no '=' or no value. For example "a=1; b=; =x" gives "a": "b=" has a
            // blank value and " =x" trims to an empty name.
            if (eq <= 0 || pair.substring(eq + 1).isBlank()) null else pair.substring(0, eq).trim()
        }
        .filter { it.isNotEmpty() }
        .joinToString(",")
}
