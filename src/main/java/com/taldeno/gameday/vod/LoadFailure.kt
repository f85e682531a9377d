package com.taldeno.gameday.vod

/**
 * A normalized summary of a playback load error, so callers can tell an ordinary error from a
 * connection-limit rejection (see `LIMIT_STATUSES`).
 *
 * @property errorCode the playback error code.
 * @property httpStatus the HTTP status code when the load error carried one, else null.
 * @property cause a human-readable summary of the underlying exception.
 */
data class LoadFailure(
    val errorCode: Int,
    val httpStatus: Int? = null,
    val cause: String? = null,
) {
    /**
     * True when the failure looks like a connection-limit or connection problem: with an HTTP
     * status, when it is one of `LIMIT_STATUSES`; without one, when the error code is one of
     * `CONNECTION_ERRORS`.
     */
    val connectionType: Boolean get() = when {
        // A present HTTP status alone decides the result. A 500 with error code 2001 is therefore
        // not connection-type.
        httpStatus != null -> httpStatus in LIMIT_STATUSES
        else -> errorCode in CONNECTION_ERRORS
    }

    /** A short, user-facing description — the HTTP status when present, else the error code. */
    fun describe(): String {
        // For example, this gives "HTTP 429 timeout", or "error 2001" when there is no status or
        // cause.
        val primary = httpStatus?.let { "HTTP $it" } ?: "error $errorCode"
        return listOfNotNull(primary, cause).joinToString(" ")
    }

    companion object {
        // HTTP statuses treated as connection-limit rejections.
        val LIMIT_STATUSES = setOf(403, 429, 458, 460, 509)

        // Non-HTTP error codes treated as connection failures.
        val CONNECTION_ERRORS = setOf(2000, 2001, 2002)
    }
}
