package quavefen

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl as okToHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull as okToHttpUrlOrNull

/**
 * Throws IllegalArgumentException on an invalid url; toHttpUrlOrNull returns null instead.
 */
public actual fun String.toHttpUrl(): HttpUrl = okToHttpUrl()
public actual fun String.toHttpUrlOrNull(): HttpUrl? {
    return okToHttpUrlOrNull()
}
