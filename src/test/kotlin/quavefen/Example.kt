package quavefen

import kmpcommon.log.Logger

import kotlinx.coroutines.runBlocking

import okhttp3.Request

/** The README's example: GETs the URL given as the argument and prints the status, the body and the call's log. */
fun main(args: Array<String>) = runBlocking {
    val logger = object : Logger {
        override fun log(level: Logger.Level, tag: String, message: String, throwable: Throwable?) {
            println("$level [$tag] $message" + (throwable?.let { ": $it" } ?: ""))
        }
    }
    val client = QuaveFenClient.create { interceptors += HttpLogInterceptor(logger) }
    client.execute(Request(args.single().toHttpUrl())).use { response ->
        println(response.code)
        println(response.body.utf8String())
    }
}
