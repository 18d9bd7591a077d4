package quavefen

import java.io.IOException

import kotlin.time.Duration

import kotlinx.coroutines.withTimeoutOrNull

/**
 * quavefen 호출에 대한 요청 타임아웃.
 *
 * [withExecuteTimeout]에서 제한 시간 안에 결과가 없을 때 발생한다.
 */
class HttpTimeoutException(message: String) : IOException(message)

/**
 * [block]에 대한 시간 제한을 [timeout]만큼 부여한다. [timeout]이 `null`이면 시간 제한 없이 [block]을 직접 실행한다.
 * 시간 안에 결과가 없으면 [HttpTimeoutException]을 던진다.
 */
internal suspend inline fun <T> withExecuteTimeout(timeout: Duration?, crossinline block: suspend () -> T): T {
    timeout ?: return block()
    /**
     * Since timeout is reported as null, a block that returns null also throws
     * HttpTimeoutException; being an IOException, it doesn't cancel the caller.
     */
    return withTimeoutOrNull(timeout) { block() }
        ?: throw HttpTimeoutException("no response within $timeout")
}
