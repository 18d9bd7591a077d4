/*
 * Re-exports OkHttp media type parsing as String extensions held inside an object.
 */
package quavefen

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType as okToMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull as okToMediaTypeOrNull

/**
 * Callers need this object in scope, for example with(MediaTypeX).
 */
object MediaTypeX {
    fun String.toMediaType(): MediaType = okToMediaType()
    /**
     * Returns null instead of throwing on a malformed type.
     */
    fun String.toMediaTypeOrNull(): MediaType? = okToMediaTypeOrNull()
}
