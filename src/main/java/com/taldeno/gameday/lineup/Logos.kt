/*
 * Chooses one logo URL per lineup entry. blankets finds logos that dominate a group and so say
 * nothing about any one channel. pick drops those and asks the owners callback which channel key
 * uses each remaining logo most. It keeps only copies owned by the entry's own keys and falls back
 * to sourceGroup for entries with an affiliate.
 */
package com.taldeno.gameday.lineup

/**
 * Picks each lineup channel's logo from the icons of its copies. A logo counts as a channel's own
 * only when no other channel uses it more; group-wide placeholder logos ("blankets") never count.
 */
object Logos {
    /** The channel key that uses a logo most, overall and per country. */
    class Owner(val overall: String, val byCountry: Map<String, String>)

    class Copy(val url: String, val tier: Int)

    class Entry(
        val country: String,
        val name: String,
        val keys: Set<String>,
        val affiliate: String?,
        val copies: List<Copy>,
        val isNational: Boolean,
    )

    /** The logo an URL shows, without query, fragment or case. */
    fun base(url: String): String = url.substringBefore('#').substringBefore('?').trim().lowercase()

    /** The most frequent key; ties go to the smaller key, "" for none. */
    fun mostCommon(keys: List<String>): String =
        NameGroupingA(keys).eachCount().entries.minWithOrNull(EntryKeyTieBreaker(CountEntryDescending()))?.key.orEmpty()

    /** Bases that cover more than half of a group of three or more icons. */
    fun blankets(groups: List<List<String?>>): Set<String> {
        val out = HashSet<String>()
        for (icons in groups) {
            val bases = icons.mapNotNull { it?.takeIf(String::isNotBlank)?.let(::base) }
            if (bases.size < 3) continue
            // More than half: in a group of five icons, a logo used three times is a blanket, but
            // one used twice is not.
            for ((b, n) in bases.groupingBy { it }.eachCount()) if (n * 2 > bases.size) out.add(b)
        }
        return out
    }

    /**
     * One logo per entry, indexed like [entries], or null. Copies go by tier, then by how often
     * their logo appears; a blanket or a logo owned by another channel is skipped. Locals and
     * national feeds fall back to their network's group logo through [sourceGroup].
     */
    fun pick(
        entries: List<Entry>,
        genreBlankets: Set<String>,
        lineupBlankets: Set<String>,
        sourceGroup: (String, String?) -> String?,
        owners: (Set<String>) -> Map<String, Owner>,
    ): List<String?> {
        fun usable(c: Copy): Boolean {
            if (c.url.isBlank()) return false
            val b = base(c.url)
            // Tier 0 copies are tested against the genre blankets, all other tiers against the
            // lineup blankets.
            return b !in (if (c.tier == 0) genreBlankets else lineupBlankets)
        }
        // Owners are looked up in a single call for the usable logos of all entries together.
        val owner = owners(entries.flatMapTo(HashSet()) { e -> e.copies.filter(::usable).map { base(it.url) } })
        return entries.map { e ->
            val counts = e.copies.filter(::usable).groupingBy { base(it.url) }.eachCount()
            // A logo with no owner is kept. A logo with an owner is kept only if the owner for the
            // entry's country, else the overall owner, is one of the entry's keys. The lowest tier
            // wins, then the logo the entry uses most.
            e.copies.filter(::usable)
                .filter { c -> owner[base(c.url)]?.let { o -> (o.byCountry[e.country] ?: o.overall) in e.keys } ?: true }
                .sortedWith(compareBy<Copy> { it.tier }.thenByDescending { counts[base(it.url)] ?: 0 })
                .firstOrNull()?.url
                ?: if (e.affiliate != null) sourceGroup(e.country, e.affiliate) else null
        }
    }
}
