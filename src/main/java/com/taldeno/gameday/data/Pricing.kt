package com.taldeno.gameday.data

import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.decodeFromString

/**
 * The numbers the paywall shows: the price, an optional offer name and the
 * licence count after which the price goes up.
 */
@Serializable
data class Pricing(
    val price: Int,
    val name: String? = null,
    val risesAfter: Int? = null,
) {
    /**
     * The first $ is literal and the second starts the template, so 29 reads "$29".
     */
    val priceText: String get() = "$$price"

    /** Mentions the offer only when both its name and its threshold are set. */
    val note: String
        get() {
            // A zero or negative threshold counts as unset, so the note falls back to the plain
            // line.
            val n = risesAfter?.takeIf { it > 0 }
            val founder = name?.trim()?.takeIf { it.isNotEmpty() }
            return if (founder != null && n != null) {
                // Grouped with Locale.US so the number reads the same everywhere.
                val threshold = String.format(Locale.US, "%,d", n)
                "$founder · goes up after the first $threshold licences"
            } else "One payment · every update included"
        }

    companion object {
        val BUILT_IN = Pricing(29, "Founder price", 500)

        /**
         * Unknown keys are skipped so a document with extra fields still decodes.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * A null or undecodable text, or a price outside 1..9999, gives null rather than a
         * fallback; callers pick BUILT_IN themselves.
         */
        fun parse(text: String?): Pricing? = text?.let {
            runCatching { json.decodeFromString<Pricing>(it) }.getOrNull()
        }?.takeIf { it.price in 1..9999 } // an unreadable or out-of-range price is rejected

        fun encode(p: Pricing): String = json.encodeToString(serializer(), p)
    }
}
