package com.taldeno.gameday.naming

import kotlinx.serialization.Serializable

/**
 * Everything that varies between IPTV providers, stated as data instead of
 * `if (stream is X)` branches. The parser, the time derivation and the
 * validator each read from it.
 */
@Serializable
data class NamingProfile(
    val kind: Kind,
    /** How a country marker appears in a group name, e.g. "US| NFL - WEEK 18". */
    val groupCountry: List<CountryRule> = emptyList(),
    /** How a country marker appears in a channel name. */
    val channelCountry: List<CountryRule> = emptyList(),
    /** Countries can be folded into tvg-id: "US.NFL.18692@SD". */
    val tvgIdCountry: Boolean = false,
    /** Whether the text after a group's first pipe is the event it carries. */
    val pipeIsEvent: Boolean = true,
    /** Quality markers seen beyond the universal sd/hd/4k set. */
    val extraQuality: Set<String> = emptySet(),
    /** How this provider writes a game: "vs", "v", "@", "at", "x". */
    val versus: Set<String> = setOf("vs", "vs."),
    /** Whether slash dates are month-first. */
    val dateOrder: DateOrder = DateOrder.BOTH,
    /** Placeholder content the failure channels use to say "nothing is on". */
    val deadWords: Set<String> = emptySet(),
    /** The punctuation this provider separates away the event with. */
    val separators: Set<String> = emptySet(),
    /** Which group-name words mean it is worth parsing into events. */
    val eventGroupWords: Set<String> = emptySet(),
    val version: Int = VERSION,
) {
    /**
     * Only RICK gets the empty signature; DETECTED and FALLBACK are always hashed.
     */
    enum class Kind { RICK, DETECTED, FALLBACK }

    /**
     * Identifies the profile. The built-in profile has the empty signature;
     * anything else hashes everything that could alter the parse output.
     */
    val signature: String
        get() {
            // RICK returns "" without hashing, so edits to the built-in profile never change its
            // signature.
            if (kind == Kind.RICK) return ""
            // The sets are sorted before joining so that equal sets always give the same hash
            // whatever their iteration order. The country rule lists keep their order, so
            // reordering them changes the signature.
            val raw = listOf(
                kind.name,
                groupCountry.joinToString(","),
                channelCountry.joinToString(","),
                tvgIdCountry.toString(),
                pipeIsEvent.toString(),
                extraQuality.sorted().joinToString(","),
                versus.sorted().joinToString(","),
                dateOrder.name,
                deadWords.sorted().joinToString(","),
                separators.sorted().joinToString(","),
                eventGroupWords.sorted().joinToString(","),
                version.toString(),
            ).joinToString("\u0001")
            // FNV-1a over the UTF-8 bytes.
            var hash = 0xcbf29ce484222325uL
            // toByteArray() uses UTF-8, so non-ASCII words change the hash by their encoded bytes,
            // not by their chars.
            raw.toByteArray().forEach {
                // Unsigned 64-bit multiply wraps modulo 2^64 on overflow, as FNV-1a expects; the
                // byte goes through toUByte() so negative bytes don't sign-extend.
                hash = (hash xor it.toUByte().toULong()) * 0x100000001b3uL
            }
            // Example: version 1 gives "n1-" plus the hash in lowercase hex. Leading zeros are
            // dropped, so the length can vary.
            return "n$version-${hash.toString(16)}"
        }

    /** Forgets the per-stream shape, keeping only group-level classification. */
    fun groupsOnly(): NamingProfile =
        copy(
            kind = Kind.FALLBACK,
            groupCountry = emptyList(),
            channelCountry = emptyList(),
            tvgIdCountry = false,
        )

    companion object {
        // This is folded into every signature, so bumping it changes the signature of every
        // non-RICK profile.
        const val VERSION = 1

        /** The built-in provider's behaviour, expressed as a profile. */
        val RICK = NamingProfile(
            kind = Kind.RICK,
            groupCountry = listOf(CountryRule.PIPE_PREFIX),
            channelCountry = listOf(CountryRule.COLON_PREFIX),
            versus = setOf("vs", "vs.", "@", "at", "x", "v"),
            dateOrder = DateOrder.LEGACY,
            deadWords = setOf("ended", "no event", "no scheduled event"),
            separators = setOf("|", ":"),
        )
    }
}
