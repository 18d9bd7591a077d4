/*
 * Builds an OkHttp disk cache in the folder that the okio Path names.
 */
package quavefen

import okhttp3.Cache
import okio.Path

internal fun DefaultPlatformCache(folderName: Path, maxSize: Long): Cache {
    return Cache(folderName.toFile(), maxSize)
}
