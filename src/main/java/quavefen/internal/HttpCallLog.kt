package quavefen.internal

import kmpcommon.log.Logger

import okhttp3.Request

/**
 * One call's log: every line goes to [logger] tagged with [location] (`METHOD host/path`).
 */
internal class HttpCallLog(
    private val logger: Logger,
    private val location: String,
) {
    fun log(level: Logger.Level, message: String, throwable: Throwable? = null) {
        logger.log(level, location, message, throwable)
    }
}

/** A copy of this request carrying [call] as a tag, so the OkHttp call can find its log. */
internal fun Request.withCallLog(call: HttpCallLog): Request =
    newBuilder().tag(HttpCallLog::class, call).build()
