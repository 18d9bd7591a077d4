/*
 * Carries an HTTP status code as an exception.
 */
package quavefen

class HttpStatusException(
    val code: Int,
    message: String = "HTTP $code",
) : Exception(message) {

    /**
     * True for 429 and every code from 500 up; 404 gives false.
     */
    val retryable: Boolean
        get() = code >= 500 || code == 429
}
