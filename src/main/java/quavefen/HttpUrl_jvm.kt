/*
 * Exposes OkHttp's URL parsing as top-level String extensions through renamed imports.
 */
package quavefen

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl as okToHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull as okToHttpUrlOrNull

public fun String.toHttpUrl(): HttpUrl = okToHttpUrl()
/**
 * Returns null for a malformed URL, where toHttpUrl throws.
 */
public fun String.toHttpUrlOrNull(): HttpUrl? {
    return okToHttpUrlOrNull()
}
