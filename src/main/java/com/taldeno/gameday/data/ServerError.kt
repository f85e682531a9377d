package com.taldeno.gameday.data

import androidx.media3.common.C
import androidx.media3.datasource.HttpDataSource

object ServerError {
  const val RETRY_MS = 1_000L

  // connection-limit statuses: not server failures
  val CONNECTION_LIMIT = setOf(429, 458, 460, 509)

  /**
   * Only 5xx counts, minus the connection-limit codes that fall in that range.
   */
  fun isServerError(status: Int): Boolean = status in 500..599 && status !in CONNECTION_LIMIT

  // status buried in the cause chain, or null. bounded: a cause chain can be cyclic.
  fun statusOf(error: Throwable): Int? {
    var e: Throwable? = error
    // Twelve steps bounds the walk so a cyclic cause chain cannot loop forever.
    repeat(12) {
      val cur = e ?: return null
      if (cur is HttpDataSource.InvalidResponseCodeException) {
        // A non-server status ends the search with null rather than looking deeper.
        return cur.responseCode.takeIf { isServerError(it) }
      }
      e = cur.cause
    }
    return null
  }

  // short meaning of a server status, or null
  fun meaning(status: Int): String? = when (status) {
    500 -> "internal error"
    502 -> "bad gateway"
    503 -> "unavailable"
    504 -> "timed out"
    in 520..527 -> "Cloudflare can't reach it"
    else -> null
  }

  // one retry after 1s, then no more retries
  fun retryDelayMs(errorCount: Int): Long = if (errorCount <= 1) 1_000L else C.TIME_UNSET
}

/** A connection-limit status ([ServerError.CONNECTION_LIMIT]) anywhere in the cause chain. */
fun isConnectionLimit(error: Throwable): Boolean {
  var e: Throwable? = error
  repeat(12) {
    val cur = e ?: return false
    if (cur is HttpDataSource.InvalidResponseCodeException) return cur.responseCode in ServerError.CONNECTION_LIMIT
    e = cur.cause
  }
  return false
}
