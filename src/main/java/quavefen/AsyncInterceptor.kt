package quavefen

import okhttp3.Request
import okhttp3.Response

// OkHttp 인터셉터의 suspending 대응품.
// 체인은 요청 조회와 다음 체인으로의 `suspend` proceed만 노출한다.
interface AsyncInterceptor {
    /**
     * 인터셉터 체인의 다음 인터셉터.
     */
    interface Chain {
        /**
         * [request]를 다음 체인으로 넘기고 결과 `Response`를 반환한다.
         */
        suspend fun proceed(request: Request): Response

        /**
         * The request this chain holds; an interceptor may pass a modified copy to proceed
         * instead.
         */
        val request: Request
    }

    suspend fun intercept(chain: Chain): Response
}
