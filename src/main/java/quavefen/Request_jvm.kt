/*
 * Adds a Request.Builder extension that builds DELETE requests without any body.
 */
package quavefen

import okhttp3.Request

/**
 * Passing null, not OkHttp's empty default, leaves the body unset.
 */
internal fun Request.Builder.deleteWithoutBody(): Request.Builder = delete(null)
