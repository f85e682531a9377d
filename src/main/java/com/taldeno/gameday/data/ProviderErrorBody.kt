package com.taldeno.gameday.data

import androidx.media3.common.ParserException

/**
 * A provider that failed cleanly and said why: a well-formed document that is
 * an error instead of the stream. [said] holds the provider's own words.
 */
class ProviderErrorBody(val said: String?) : ParserException(
    "the provider answered with an error instead of the stream", null, /* contentIsMalformed = */ true, 0,
) {
    companion object {
        /** Walks up to 12 levels of the cause chain looking for a [ProviderErrorBody]. */
        fun of(error: Throwable): ProviderErrorBody? {
            var current: Throwable? = error
            // Twelve steps bound the walk, so a cyclic or very deep cause chain cannot loop
            // forever.
            repeat(12) {
                (current as? ProviderErrorBody)?.let { return it }
                // A chain that ends before a match returns null at once.
                current = current?.cause ?: return null
            }
            return null
        }
    }
}
