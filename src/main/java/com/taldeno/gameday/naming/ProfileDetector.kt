package com.taldeno.gameday.naming

import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.lineup.Names
import com.taldeno.gameday.match.Text
import java.time.LocalDate
import java.util.Locale

/**
 * Reads a playlist's group and channel names and works out which naming
 * conventions it uses: country rules for groups and channel names, tvg-id
 * countries, versus words, date order, quality tails and event groups.
 *
 * RICK is the exception: a playlist whose groups carry a short "XX|" prefix
 * in at least 90% of cases gets the fixed RICK profile.
 */
object ProfileDetector {

    /**
     * Detects the profile from categories (id to name) and live channels;
     * each channel's group is its category name, or empty if unknown.
     */
    fun detect(
        categories: Map<String, String>,
        channels: List<LiveChannel>,
        today: LocalDate,
        allowRick: Boolean = true,
    ): NamingProfile = detect(
        categories.values,
        channels.map { Sample(it.name, categories[it.categoryId].orEmpty()) }, today, allowRick,
    )

    /** One channel for the naming scan: display name, group, optional tvg-id. */
    class Sample(val name: String, val group: String, val tvgId: String? = null)

    /** With [allowRick] false, RICK recognition is skipped and detection always runs. */
    fun detect(
        groups: Collection<String>,
        channels: List<Sample>,
        today: LocalDate,
        allowRick: Boolean = true,
    ): NamingProfile {
        if (allowRick && isRick(groups)) return NamingProfile.RICK
        val sampled = sample(channels).map { Sample(Text.fold(it.name), Text.fold(it.group), it.tvgId) }
        if (sampled.isEmpty()) return NamingProfile(NamingProfile.Kind.FALLBACK)

        // 1. Country prefix rules, ranked over groups weighted by channel count.
        val countByGroup = sampled.groupingBy { it.group }.eachCount()
        val countryRules = choose(PRECEDENCE, sampled.size) { rule ->
            countByGroup.mapNotNull { (g, n) -> countryCode(rule.find(g))?.let { it to n } }
        }

        // 2. Country codes in channel names, one vote per channel.
        val channelRules = choose(CHANNEL_RULES, sampled.size) { rule ->
            sampled.mapNotNull { countryCode(rule.find(it.name))?.let { c -> c to 1 } }
        }

        // Country from the tvg-id suffix, trusted when at least a quarter of channels carry one.
        val idCount = sampled.count { tvgCountry(it.tvgId) != null }
        // With 400 samples, 100 carrying a known tvg-id country are enough to trust the suffix.
        val tvgIdCountry = idCount >= sampled.size * TVG_SHARE

        // Channel country markers are stripped first, so versus words, quality tails and pipes are
        // read from the bare name.
        val base = sampled.map { s ->
            val rule = channelRules.firstNotNullOfOrNull { it.find(s.name) }
            rule?.strip(s.name) ?: s.name
        }
        val parsed = base.map { EventStyles.parse(it) }
        val versus = HashMap<String, Int>()
        val deadVersus = HashMap<String, Int>()
        val evSeen = HashMap<String, Int>()
        for (p in parsed) {
            p.versus?.let { versus.merge(it, 1, Int::plus) }
            p.deadWord?.let { deadVersus.merge(it, 1, Int::plus) }
            if (p.event) p.separator?.let { evSeen.merge(it, 1, Int::plus) }
        }
        val eventWords = EventStyles.EVENT_GROUP_WORDS.filter { word ->
            countByGroup.filterKeys { hasWord(it.uppercase(Locale.ROOT), word) }.values.sum() >= 3
        }.toSet()

        // Group-level evidence. A group is an event group if its name says so
        // or at least a fifth of its channels parse as events.
        val groupStats = HashMap<String, IntArray>()
        for ((i, s) in sampled.withIndex()) {
            // Slot 0 counts the group's channels, slot 1 those that parsed as events.
            val st = groupStats.getOrPut(s.group) { IntArray(2) }
            st[0]++
            if (parsed[i].event) st[1]++
        }
        val eventGroups = countByGroup.keys.filterTo(HashSet()) { group ->
            val upper = group.uppercase(Locale.ROOT)
            BASE_EVENT_GROUP.containsMatchIn(upper) ||
                EventStyles.EVENT_GROUP_WORDS.any { hasWord(upper, it) } ||
                groupStats[group].let { st -> st != null && st[1] >= st[0] * EVENT_GROUP_SHARE }
        }
        // Pipes count only in names outside event groups.
        var bareNames = 0
        var barePipes = 0
        for ((i, s) in sampled.withIndex()) {
            if (s.group in eventGroups) continue
            bareNames++
            if (base[i].indexOf('|') >= 0) barePipes++
        }

        val quality = HashMap<String, Int>()
        val qualityWords = QUALITY_WORDS
        for (name in base) {
            val toks = name.lowercase(Locale.ROOT).split(' ', '\t').filter { it.isNotEmpty() }
            var i = toks.size - 1
            // The loop stops at index 1, so a name that is only quality words still keeps its
            // first token: "sky sports hd fhd" counts "fhd" and "hd".
            while (i > 0 && toks[i] in qualityWords) {
                quality.merge(toks[i], 1, Int::plus)
                i--
            }
        }
        val versuses = EventStyles.PLAIN_VERSUS +
            versus.filter { (tok, n) -> n >= if (tok == "v" || tok == "@") 1 else 3 }.keys
        val anySignal = countryRules.isNotEmpty() || channelRules.isNotEmpty() || tvgIdCountry
        return NamingProfile(
            kind = if (anySignal) NamingProfile.Kind.DETECTED else NamingProfile.Kind.FALLBACK,
            groupCountry = countryRules,
            channelCountry = channelRules,
            tvgIdCountry = tvgIdCountry,
            pipeIsEvent = bareNames == 0 || barePipes < bareNames * PIPE_SHARE,
            extraQuality = quality.filter { it.value >= maxOf(1, sampled.size / 200) }.keys,
            versus = versuses,
            dateOrder = dateOrder(sampled.map { it.name }, today),
            deadWords = deadVersus.keys.toSet(),
            separators = evSeen.filter { it.value >= 3 }.keys,
            eventGroupWords = eventWords,
        )
    }

    /** True if [word] occurs in [upper] without a letter or digit right before or after it. */
    private fun hasWord(upper: String, word: String): Boolean {
        var at = upper.indexOf(word)
        while (at >= 0) {
            val before = upper.getOrNull(at - 1)
            val after = upper.getOrNull(at + word.length)
            if ((before == null || !before.isLetterOrDigit()) &&
                (after == null || !after.isLetterOrDigit())
            ) return true
            // Searching again from the next position lets a later whole-word match count after an
            // earlier one sits inside a longer word.
            at = upper.indexOf(word, at + 1)
        }
        return false
    }

    /** A hit's country code, only if [Countries] knows it. */
    private fun countryCode(hit: CountryRule.Hit?): String? =
        hit?.code?.takeIf { Countries.known(it) != null }

    /** Rule order is the tie-break between equally strong rules. */
    internal val PRECEDENCE: List<CountryRule> = listOf(
        CountryRule.FLAG, CountryRule.BRACKET_PREFIX, CountryRule.PIPE_PREFIX,
        CountryRule.COLON_PREFIX, CountryRule.DASH_PREFIX,
        CountryRule.PAREN_SUFFIX, CountryRule.LEADING_WORD,
    )

    /** Rules applied to channel names; the leading-word rule is for groups only. */
    private val CHANNEL_RULES = PRECEDENCE - CountryRule.LEADING_WORD

    /** Group names that mark an event feed outright. */
    private val BASE_EVENT_GROUP = Regex("\\b(PPV|EVENTS?|REPLAY|PASS)\\b")

    /** Quality and variant words peeled off the end of channel names. */
    private val QUALITY_WORDS = setOf(
        "fhd", "uhd", "hd", "sd", "4k", "8k", "vip", "backup", "alt", "hevc",
        "h265", "raw", "lq", "hq", "50fps", "60fps", "1080p", "720p", "2160p",
        "multi",
    )

    /** Share of groups that must carry a RICK prefix. */
    private const val RICK_SHARE = 0.9

    private const val PIPE_SHARE = 0.30
    private const val EVENT_GROUP_SHARE = 0.20

    /** A 2–4 character code followed by a pipe at the start of a group name. */
    private val rickPrefix = Regex("^\\s*([A-Za-z0-9]{2,4})\\|")

    fun isRick(groups: Collection<String>): Boolean {
        // An empty group list never counts as RICK, since zero would otherwise meet the 90% share.
        if (groups.isEmpty()) return false
        val prefixed = groups.count { rickPrefix.containsMatchIn(it) }
        // With 20 groups, 18 prefixed ones are needed.
        return prefixed >= groups.size * RICK_SHARE
    }

    /** Most channels scanned; larger lists are sampled at an even stride. */
    const val MAX_SAMPLES = 20_000

    private fun sample(channels: List<Sample>): List<Sample> {
        // Names starting with '#' are dropped before counting, so they neither vote nor take part
        // in any share.
        val keep = channels.filterNot { it.name.trimStart().startsWith("#") }
        if (keep.size <= MAX_SAMPLES) return keep
        // Ceiling division keeps the sample at or under MAX_SAMPLES: 50,001 channels give stride 3
        // and about 16,667 kept, where stride 2 would keep 25,001.
        val stride = (keep.size + MAX_SAMPLES - 1) / MAX_SAMPLES
        return keep.filterIndexed { i, _ -> i % stride == 0 }
    }

    /** Minimum share of samples the best rule must cover. */
    private const val BEST_RULE = 0.25
    private const val TVG_SHARE = 0.25
    private const val OTHER_RULE = 0.10

    /**
     * Date order from numeric fields that read only one way. Needs at least
     * three such fields and a 3:1 majority; otherwise both orders stay open.
     */
    fun dateOrder(names: List<String>, today: LocalDate): DateOrder {
        var dmy = 0
        var mdy = 0
        for (name in names) {
            val nums = EventStyles.numerics(name)
            for (n in nums) when (EventStyles.evidence(n, today)) {
                DateOrder.DMY -> dmy++
                DateOrder.MDY -> mdy++
                else -> {}
            }
        }
        return when {
            // Fewer than three fields that read only one way leave both orders open.
            dmy + mdy < 3 -> DateOrder.BOTH
            // Three DMY fields against one MDY field give DMY; three against two stay BOTH.
            dmy >= mdy * 3 -> DateOrder.DMY
            mdy >= dmy * 3 -> DateOrder.MDY
            else -> DateOrder.BOTH
        }
    }

    /**
     * The strongest rule wins if it covers a quarter of [total]; further rules
     * are kept if they cover a tenth, or have at least three hits whose codes
     * the winner also found.
     */
    private fun choose(
        rules: List<CountryRule>,
        total: Int,
        hits: (CountryRule) -> List<Pair<String, Int>>,
    ): List<CountryRule> {
        val scored = rules.map { rule ->
            val h = hits(rule)
            // Each score keeps the rule, its summed weight and the set of codes it found; rules
            // with no hits are dropped before ranking.
            Triple(rule, h.sumOf { it.second }, h.map { it.first }.toSet())
        }.filter { it.second > 0 }.sortedWith(
            compareByDescending<Triple<CountryRule, Int, Set<String>>> { it.second }
                .thenBy { PRECEDENCE.indexOf(it.first) },
        )
        val best = scored.firstOrNull() ?: return emptyList()
        // With 1,000 samples the best rule needs at least 250 weighted hits, or no rule of this
        // kind is used at all.
        if (best.second < total * BEST_RULE) return emptyList()
        val rest = scored.drop(1)
            .filter { (_, n, groups) ->
                n >= total * OTHER_RULE || (n >= 3 && best.third.containsAll(groups))
            }
            .map { it.first }
        return listOf(best.first) + rest
    }

    /** Country from the last dot-separated part of a tvg-id (before any '@'), if [Countries] knows it. */
    fun tvgCountry(tvgId: String?): String? {
        val id = tvgId?.trim().orEmpty()
        val dot = id.lastIndexOf('.')
        // A dot at the start or the end leaves no id or no suffix, so no country is read.
        if (dot <= 0 || dot == id.length - 1) return null
        return Countries.known(id.substring(dot + 1).substringBefore('@'))
    }

    /**
     * The country a single channel carries, or null: the profile's channel
     * rules first, then the tvg-id when the profile trusts it. Always null
     * for RICK profiles.
     */
    fun channelCountry(profile: NamingProfile, name: String, tvgId: String? = null): String? {
        if (profile.kind == NamingProfile.Kind.RICK) return null
        val folded = Text.fold(name)
        // The first rule in profile order that matches decides, and tvg-id is not consulted.
        profile.channelCountry.firstNotNullOfOrNull { it.find(folded) }?.let { return it.code }
        return if (profile.tvgIdCountry) tvgCountry(tvgId) else null
    }

    fun groupCountries(
        profile: NamingProfile,
        groups: Collection<String>,
        channels: List<Sample>,
    ): Map<String, String> {
        if (profile.kind == NamingProfile.Kind.RICK) {
            // RICK profiles take the country straight from the group name and ignore channels.
            return groups.associateWith { Names.countryOf(it) }
        }
        val byGroup = channels.groupBy { it.group }
        return groups.associateWith { group ->
            val folded = Text.fold(group)
            profile.groupCountry.firstNotNullOfOrNull { it.find(folded) }?.code
                ?: run {
                    // Otherwise the most common channel country, if at least 80%
                    // of the group's channels carry it. Unknown is "".
                    val members = byGroup[group].orEmpty()
                    // Channels without a country still count in the group size, so they make the
                    // 80% share harder to reach.
                    val tally = members.mapNotNull { channelCountry(profile, it.name, it.tvgId) }
                        .groupingBy { it }
                        .eachCount()
                    tally.maxByOrNull { it.value }
                        ?.takeIf { it.value >= members.size * MAJORITY }?.key
                        ?: ""
                }
        }
    }

    private const val MAJORITY = 0.80
}
