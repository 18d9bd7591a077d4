package quavefen.internal

import quavefen.AsyncInterceptor
import quavefen.RedirectOptions

import okhttp3.Request
import okhttp3.Response

/**
 * [AsyncInterceptor.Chain] at position [index] of [interceptors].
 *
 * [proceed] hands the request to `interceptors[index]` with the chain for `index + 1`; past the
 * last interceptor it calls the given [proceed] function, which sends the request on.
 */
internal class AsyncChain(
    private val interceptors: List<AsyncInterceptor>,
    private val index: Int,
    private val proceed: suspend (Request) -> Response,
    override val request: Request,
    val options: RedirectOptions,
) : AsyncInterceptor.Chain {
    override suspend fun proceed(request: Request): Response {
        if (index >= interceptors.size) return proceed.invoke(request)
        return interceptors[index].intercept(AsyncChain(interceptors, index + 1, proceed, request, options))
    }
}
