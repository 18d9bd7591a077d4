/*
 * Parses one Set-Cookie header for url, returning null when OkHttp rejects it.
 */
package quavefen

import okhttp3.Cookie
import okhttp3.HttpUrl

internal suspend fun parseCookie(
    url: HttpUrl,
    setCookie: String
): Cookie? {
    return Cookie.parse(url, setCookie)
}
