package com.taldeno.gameday.data

import com.taldeno.gameday.match.Channel
import com.taldeno.gameday.match.GuideIds
import com.taldeno.gameday.match.Networks
import com.taldeno.gameday.match.SportsGroups
import com.taldeno.gameday.match.Text
import com.taldeno.gameday.naming.NamingProfile
import com.taldeno.gameday.naming.ProfileDetector
import java.io.File
import java.io.IOException

/**
 * Which channels belong on the board: every channel of a sports group, plus
 * channels elsewhere that are network channels or that the guide identifies.
 * Other profiles also drop heading and decoration rows and judge networks by
 * the group's country.
 */
object SportsChannels {
    /**
     * The saved cache stores this string, so a change to either rule set marks older boards as
     * built by earlier rules.
     */
    val RULES = Networks.rules + "-" + SportsGroups.rules

    /** A heading row starting with "#", never a channel. */
    fun isSeparator(name: String): Boolean = name.trimStart().startsWith("#")

    /** A decoration row: at least six characters, framed by three symbols on each side, e.g. "*** NFL ***". */
    fun isDecoration(name: String): Boolean {
        val s = name.trim()
        // Symbols only, so whitespace or letters at either end make the row a channel; "*** ***"
        // is seven characters and counts, "**NFL**" does not.
        return s.length >= 6 &&
            s.take(3).all { !it.isLetterOrDigit() && !it.isWhitespace() } &&
            s.takeLast(3).all { !it.isLetterOrDigit() && !it.isWhitespace() }
    }

    /**
     * Derive the board from a fresh listing: sports groups come in whole, other
     * channels by network name or by guide id.
     */
    fun derive(
        rows: List<LiveChannel>,
        cats: Map<String, String>,
        profile: NamingProfile = NamingProfile.RICK,
    ): List<Channel> {
        // The RICK profile keeps every row, including headings and decorations, and matches
        // networks by normalised name alone.
        val rick = profile.kind == NamingProfile.Kind.RICK
        val groups = SportsGroups.sportsGroups(cats, profile) {
            rows.asSequence().map { it.categoryId to it.name }
        }
        // Rick's names need no country detection
        val factory = if (rick) Channel.Factory() else {
            // Each sample pairs a channel name with its group name, or an empty group when the
            // category id is unknown.
            val samples = rows.map { ProfileDetector.Sample(it.name, cats[it.categoryId].orEmpty()) }
            Channel.Factory(
                profile,
                ProfileDetector.groupCountries(profile, cats.values.toSet(), samples),
            )
        }
        // guide ids are identified once over the whole listing, and only when a channel needs them
        val guide = lazy(LazyThreadSafetyMode.NONE) {
            // Channels without a guide id are skipped when the shared ids are collected, so a
            // listing with none never votes.
            GuideIds.shared(rows.asSequence(), { it.epgId }) { r ->
                val group = cats[r.categoryId].orEmpty()
                Networks.vote(r.name, Text.norm(r.name), group, factory.country(r.name, group), profile)
            }
        }
        // Output keeps the listing's order; rows that match nothing are dropped.
        return rows.mapNotNull { c ->
            if (!rick && (isSeparator(c.name) || isDecoration(Text.fold(c.name)))) return@mapNotNull null
            // A category missing from the map gives an empty group name rather than failing.
            val g = cats[c.categoryId].orEmpty()
            when {
                // Membership in a sports group wins before any network test, so such rows never
                // trigger the guide work.
                c.categoryId in groups ->
                    factory.create(c.id, c.name, g, c.archiveDays, c.epgId)
                rick -> {
                    val n = Text.norm(c.name)
                    when {
                        Networks.isNetworkChannel(n) -> factory.create(c.id, c.name, g, c.archiveDays, c.epgId)
                        // Evaluated only after the name test fails, so the lazy guide is built
                        // only for channels that need it.
                        deriveByGuide(factory, guide, c, g) ->
                            factory.create(c.id, c.name, g, c.archiveDays, c.epgId)
                        else -> null
                    }
                }
                // Other profiles judge the name with the country detected for its group.
                Networks.isNetworkChannel(c.name, factory.country(c.name, g), profile) ||
                    deriveByGuide(factory, guide, c, g) ->
                    factory.create(c.id, c.name, g, c.archiveDays, c.epgId)
                else -> null
            }
        }
    }

    /** Whether the guide identifies [channel] as a network channel; needs a guide id. */
    private fun deriveByGuide(
        factory: Channel.Factory,
        guide: Lazy<Set<GuideIds.Id>>,
        channel: LiveChannel,
        group: String,
    ): Boolean =
        channel.epgId != null && Networks.byGuide(channel.name, group, factory.country(channel.name, group), channel.epgId, guide.value) != null

    /** The rules a saved list was built by; a non-empty profile signature adds
     *  the network key rules and the other group rules. */
    fun rules(signature: String) =
        if (signature.isEmpty()) RULES else RULES + "-" + Networks.keyRules + "-" + SportsGroups.otherRules

    /**
     * The saved board for a profile, or an empty one with nothing to show. When
     * the cache is another profile's, the board rebuilds from the all-channels
     * cache and overwrites the cache, keeping its date.
     */
    @Throws(IOException::class)
    fun saved(file: File, dir: File, profile: NamingProfile): Saved {
        // The signature tells whether the cache belongs to this profile.
        val cached = ChannelCache.read(file, profile.signature)
        if (!cached.otherProfile) {
            // An empty board never reports old rules, so nothing prompts a rebuild of a list with
            // nothing on it.
            return Saved(cached.channels, cached.channels.isNotEmpty() && cached.rules != rules(profile.signature))
        }
        // Without an all-channels cache there is nothing to rebuild from, so the board comes back
        // empty.
        val fresh = fromSaved(dir, profile) ?: return Saved(emptyList(), false)
        // A failed overwrite still returns the rebuilt board; the next read rebuilds again.
        runCatching { ChannelCache.saveKeepingDate(file, fresh, profile.signature) }
        return Saved(fresh, false)
    }

    /** The whole library in sports form, rebuilt from the all-channels cache; null without one. */
    fun fromSaved(dir: File, profile: NamingProfile): List<Channel>? {
        val (rows, cats) = AllChannelsCache.load(dir) ?: return null
        return derive(rows, cats, profile)
    }

    /** [oldRules]: the saved board was built by earlier rules. */
    class Saved(val channels: List<Channel>, val oldRules: Boolean)
}
