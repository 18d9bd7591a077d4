package quavefen

/**
 * Redirect-following policy: whether to follow redirects at all, and whether to follow
 * redirects that switch between `http` and `https`.
 */
class RedirectOptions(
    val followRedirects: Boolean,
    val followSslRedirects: Boolean,
) {
    override fun toString(): String =
        "RedirectOptions(followRedirects=$followRedirects, followSslRedirects=$followSslRedirects)"

    /**
     * Both flags feed the hash with the usual 31 multiplier, so instances that are equal under
     * equals always hash alike.
     */
    override fun hashCode(): Int {
        var result = followRedirects.hashCode()
        result = result * 31 + followSslRedirects.hashCode()
        return result
    }

    /**
     * Value equality over both flags; keep it in step with hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RedirectOptions) return false
        if (followRedirects != other.followRedirects) return false
        if (followSslRedirects != other.followSslRedirects) return false
        return true
    }
}
