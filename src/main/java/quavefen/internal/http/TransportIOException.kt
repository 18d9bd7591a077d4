/*
 * Defines an open IOException subtype carrying a message and a nullable cause.
 */
package quavefen.internal.http

import java.io.IOException

internal open class TransportIOException(
    message: String,
    cause: Throwable?,
) : IOException(message, cause)
