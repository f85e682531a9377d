package com.taldeno.gameday.match

import com.taldeno.gameday.lineup.Names
import com.taldeno.gameday.naming.ChannelKeys
import com.taldeno.gameday.naming.NamingProfile

/**
 * Known sports networks, recognised three ways: by broadcast string ([forBroadcast]),
 * by league for the leagues with no broadcast string ([leagueFallback]), and by
 * channel-name prefix or name key ([isNetworkChannel], [networkKey]).
 *
 * [vote] is the one rule every caller shares: a guide slot channel votes nothing, any
 * other channel votes the network its name resolves to.
 */
object Networks {
    /** Version prefix of [keyRules]. */
    private const val KEY_RULES_VERSION = 2

    /** Version prefix of [rules]. */
    const val RULES_VERSION = 2

    /**
     * Broadcast string -> known channel. [Net.keys] is every spelling of the network,
     * lowercase and matched verbatim.
     */
    private val broadcast = listOf(
        Net("ESPN", setOf("espn"), listOf(" us espn hd ", " us espn usa hd "), names = listOf("ESPN")),
        Net("ESPN2", setOf("espn2", "espn 2"), listOf(" us espn 2 hd "), names = listOf("ESPN 2")),
        Net("ESPNU", setOf("espnu"), listOf(" us espn u hd "), names = listOf("ESPNU")),
        Net("ABC", setOf("abc"), listOf(" us abc hd "), names = listOf("ABC")),
        Net("CBS", setOf("cbs"), listOf(" us cbs hd "), national = false, names = listOf("CBS")),
        Net("FOX", setOf("fox"), listOf(" us fox hd "), national = false, names = listOf("FOX")),
        Net("NBC", setOf("nbc"), listOf(" us nbc hd ", " us nbc east ", " us nbc 4k "), names = listOf("NBC")),
        Net("FS1", setOf("fs1"), listOf(" us fox sports 1 hd ", " us fox sports 1 "), names = listOf("Fox Sports 1")),
        Net("FS2", setOf("fs2"), listOf(" us fox sports 2 hd ", " us fox sports 2 "), names = listOf("Fox Sports 2")),
        Net("TNT", setOf("tnt"), listOf(" us tnt hd ", " us tnt 4k "), names = listOf("TNT")),
        Net("TBS", setOf("tbs"), listOf(" us tbs hd "), names = listOf("TBS")),
        Net("truTV", setOf("trutv"), listOf(" us trutv 4k "), names = listOf("truTV")),
        Net("NFL Network", setOf("nfl net", "nfl network"), listOf(" us nfl network hd "), names = listOf("NFL Network")),
        Net("NHL Network", setOf("nhl net", "nhl network"), listOf(" us nhl network "), names = listOf("NHL Network")),
        Net("MLB Network", setOf("mlb net", "mlb network", "mlbn"), listOf(" us mlb network ", " mlb mlb network "), names = listOf("MLB Network")),
        Net("NBA TV", setOf("nba tv", "nbatv"), listOf(" ca nba tv "), names = listOf("NBA TV")),
        Net("CBS Sports Network", setOf("cbssn", "cbs sports network", "cbs sports net"), listOf(" us cbs sports network hd "), names = listOf("CBS Sports Network")),
        Net("Big Ten Network", setOf("btn", "big ten network"), listOf(" us big ten network hd "), names = listOf("Big Ten Network")),
        Net("SEC Network", setOf("sec network", "secn"), listOf(" us sec network hd "), names = listOf("SEC Network")),
        Net("ACC Network", setOf("acc network", "accn"), listOf(" us acc network hd "), names = listOf("ACC Network", "ACCN")),
        Net("USA Network", setOf("usa net", "usa network"), listOf(" us usa network east hd ", " us usa network hd "), names = listOf("USA Network")),
    )

    // beIN Sports 1-3 in Australia.
    private val beInAu = (1..3).map { n ->
        Net("beIN Sports $n AU", emptySet(), listOf(" au bein sports $n ", " prime bein sports $n "), false,
            listOf("beIN Sports $n"), "AU")
    }

    // The seven New Zealand Sky Sport channels, one network each.
    private val skyNz = (1..7).map { n ->
        Net("Sky Sport NZ $n", emptySet(), listOf(" nz sky sports nz $n ", " nz sky sport $n "), false,
            listOf("Sky Sport $n", "Sky Sport NZ $n"), "NZ")
    }

    /**
     * One instance is used by two leagues, so all's distinct keeps it once. allPrefixes still
     * counts it twice.
     */
    private val premierSportsRugby = uk("Premier Sports Rugby", listOf(" uk premier sports rugby "), "Premier Sports Rugby")

    // ESPN 1-2 in Australia; the first also answers to the bare "ESPN".
    private val espnAu = (1..2).map { n ->
        Net("ESPN $n AU", emptySet(), listOf(" au espn $n "), false,
            if (n == 1) listOf("ESPN 1", "ESPN") else listOf("ESPN $n"), "AU")
    }

    /**
     * Shared by both Fox Cricket entries, so they answer to exactly the same names.
     */
    private val foxCricketNames = listOf("Fox Cricket", "Fox Sports 501", "Fox Cricket 501")

    // The same Fox Cricket channel, national where it leads the cricket lists.
    private val foxCricketFirst = Net("Fox Cricket", emptySet(), listOf(" au fox cricket "), names = foxCricketNames,
        country = "AU")
    /**
     * Net defines no equals, so this and foxCricketFirst are distinct objects and both stay in
     * all. They share name keys. Because CRICKET_AUS is put before WBBL, foxCricketFirst comes
     * first in all and wins byKey's firstOrNull.
     */
    private val foxCricket = Net("Fox Cricket", emptySet(), listOf(" au fox cricket "), false, foxCricketNames, "AU")

    // The Australian Seven group: Seven, 7mate and 7TWO.
    private val seven = listOf(
        Net("Seven", emptySet(), listOf(" au 7 ", " au channel 7 ", " au seven "), false,
            listOf("Channel 7", "7"), "AU"),
        Net("7mate", emptySet(), listOf(" au 7mate "), false, listOf("7mate"), "AU"),
        Net("7TWO", emptySet(), listOf(" au 7two ", " au channel 7two "), false, listOf("7TWO"), "AU"))

    private val skySportsCricket = uk("Sky Sports Cricket",
        listOf(" uk sky sports cricket ", " vip sky sports cricket "), "Sky Sports Cricket")

    // US cricket broadcaster.
    private val willow = listOf(
        Net("Willow", emptySet(),
            listOf(" us willow cricket hd ", " tv willow raw "), false, listOf("Willow", "Willow Cricket")),
        Net("Willow Extra", emptySet(),
            listOf(" us willow cricket extra "), false, listOf("Willow Extra", "Willow Cricket Extra")),
    )

    // All seven NZ Sky channels folded under one label, answering to each channel's own guide label.
    private val skyNzCricket = Net("Sky Sport NZ",
        emptySet(),
        (1..7).flatMap { listOf(" nz sky sport $it ", " nz sky sports nz $it ") },
        false,
        guide = (1..7).map { "Sky Sport NZ $it" }.toSet())

    /**
     * These TNT entries are new instances with the same label as the EPL ones. Both stay in all,
     * and the EPL ones come first.
     */
    private val ufcUk = listOf(
        uk("TNT Sports 1", listOf(" uk tnt sports 1 "), "TNT Sports 1"),
        uk("TNT Sports 2", listOf(" uk tnt sports 2 "), "TNT Sports 2"),
        uk("UFC (UK)", listOf(" uk ufc "), "UFC"))

    private val boxOffice = listOf(
        uk("Sky Sports Box Office", listOf(" uk sky box office ", " vip sky sports box office "),
            "Sky Sports Box Office", "Sky Box Office"),
        uk("TNT Sports Box Office", listOf(" uk tnt sports box office "), "TNT Sports Box Office"))

    /**
     * One instance is shared by GOLF, NASCAR and INDYCAR.
     */
    private val fox503 = Net("Fox Sports 503", emptySet(), listOf(" au fox sports 503 "), false,
        listOf("Fox Sports 503"), "AU")
    /**
     * Likewise, this instance is shared across three leagues, so it appears once in all.
     */
    private val fox505 = Net("Fox Sports 505", emptySet(), listOf(" au fox sports 505 "), false,
        listOf("Fox Sports 505"), "AU")

    /**
     * The second entry is US-country. Only the first is UK.
     */
    private val golf = listOf(
        uk("Sky Sports Golf", listOf(" uk sky sports golf ", " vip sky sports golf ", " now sky sports golf "),
            "Sky Sports Golf"),
        Net("Golf Channel", emptySet(), listOf(" us golf channel ", " us nbc golf ", " tv golf channel "), false,
            listOf("Golf Channel")))

    /**
     * Joined with beInAu under ATP and WTA.
     */
    private val tennis = listOf(
        uk("Sky Sports Tennis", listOf(" uk sky sports tennis ", " vip sky sports tennis ", " now sky sports tennis "),
            "Sky Sports Tennis"),
        Net("Tennis Channel", emptySet(), listOf(" us tennis hd ", " tv tennis channel raw ", " at and t tennis channel "),
            false, listOf("Tennis Channel")))

    /**
     * The league-scoped fallback: for the leagues with no broadcast string, the channels
     * that carry them.
     */
    val leagueFallback: Map<League, List<Net>> = buildMap {
        // Insertion order into this map fixes the order of leagueFallback.values, and so of all
        // and the prefix scan.
        put(League.F1, listOf(
            uk("Sky Sports F1", listOf(" uk sky sports f1 hd ", " uk sky sports f1 raw ", " uk sky sports f1 "), "Sky Sports F1"),
            // Any country.
            Net("F1 TV", emptySet(), listOf(" f1 f1 tv ", " it f1 tv main english "), false, listOf("F1 TV"), null),
            // No prefixes and no guide label: matched by name only.
            Net("Fox Sports 506", emptySet(), emptyList(), false, listOf("Fox Sports 506", "Fox Sports 506 F1"), "AU",
                emptySet())))
        // The EPL carriers come before UFC's duplicate TNT entries in all.
        put(League.EPL, listOf(
            uk("Sky Sports Main Event", listOf(" uk sky sports main event"), "Sky Sports Main Event"),
            uk("Sky Sports Premier League", listOf(" uk sky sports pl ", " uk sky sports premier league "), "Sky Sports Premier League"),
            uk("Sky Sports Football", listOf(" uk sky sports football "), "Sky Sports Football"),
            uk("Sky Sports Mix", listOf(" uk sky sports mix "), "Sky Sports Mix"),
            uk("TNT Sports 1", listOf(" uk tnt sports 1 "), "TNT Sports 1"),
            uk("TNT Sports 2", listOf(" uk tnt sports 2 "), "TNT Sports 2"),
            uk("TNT Sports 3", listOf(" uk tnt sports 3 "), "TNT Sports 3"),
            uk("TNT Sports 4", listOf(" uk tnt sports 4 "), "TNT Sports 4"),
        ))
        // Fox Footy answers to its channel-number names too, so "Fox Sports 504" keys here.
        put(League.AFL, listOf(Net("Fox Footy", emptySet(),
            listOf(" au fox sports 504 hd "), false, listOf("Fox Footy", "Fox Sports 504", "Fox Footy 504"), "AU")))
        // The same applies to Fox League: it answers to channel number 502.
        put(League.NRL, listOf(Net("Fox League", emptySet(),
            listOf(" au fox sports 502 hd "), false, listOf("Fox League", "Fox Sports 502", "Fox League 502"), "AU")))
        // The same list objects go to both leagues. Distinct in all collapses them, but
        // allPrefixes repeats their prefixes.
        put(League.LALIGA, beInAu)
        put(League.BUNDESLIGA, beInAu)
        put(League.RUGBY_TESTS, skyNz)
        put(League.RUGBY_CHAMPIONSHIP, skyNz)
        put(League.SUPER_RUGBY, skyNz + premierSportsRugby)
        put(League.URC, listOf(premierSportsRugby))
        put(League.NBL, espnAu)
        // Order here sets order in all. Networks listed under earlier leagues win name-key and
        // prefix ties in nameLabel.
        put(League.CRICKET_AUS, listOf(foxCricketFirst) + seven + skySportsCricket + willow + skyNzCricket)
        put(League.BBL, listOf(foxCricketFirst) + seven + willow)
        put(League.WBBL, listOf(foxCricket) + seven)
        put(League.SHEFFIELD_SHIELD, listOf(foxCricket))
        put(League.CRICKET_INTL, listOf(skySportsCricket) + willow + skyNzCricket)
        put(League.UFC, ufcUk)
        put(League.BOXING, boxOffice)
        put(League.GOLF, listOf(fox503, fox505) + golf)
        put(League.NASCAR, listOf(fox505))
        put(League.INDYCAR, listOf(fox505))
        put(League.ATP, beInAu + tennis)
        put(League.WTA, beInAu + tennis)
    }

    // NFL RedZone, with no guide label of its own.
    private val redZone = Net(
        "NFL RedZone", emptySet(),
        listOf(" us nfl redzone ", " at and t nfl redzone ", " tv nfl redzone "), false,
        names = listOf("NFL RedZone"), guide = emptySet()
    )

    // A whip-around feed: recognised as a network channel by prefix, but belongs to no network.
    private val whipAround = listOf(" it dazn diretta gol serie a ")

    // Wrestling carriers, looked up by [wrestlingCarrier].
    private val wrestling = listOf(
        Net("The CW", emptySet(), listOf(" us cw hd "), false, listOf("The CW", "CW")),
        Net("AMC", emptySet(), listOf(" us amc hd "), false, listOf("AMC")),
        Net("Netflix (US)", emptySet(), listOf(" nf netflix 02 "), false, guide = emptySet()),
        Net("Netflix", emptySet(), listOf(" nf netflix 03 ", " nf netflix 01 "), false, country = null, guide = emptySet()),
    )

    /** Every known network, once each. */
    private val all: List<Net> = (broadcast + leagueFallback.values.flatten() + redZone + wrestling).distinct()

    // Taken from the full list, repeats included, so [rules] hashes every occurrence.
    private val allPrefixes =
        (broadcast + leagueFallback.values.flatten() + redZone + wrestling).flatMap { it.prefixes } + whipAround

    /** Name key -> the networks answering to it, in [all] order. */
    private val byKey: Map<String, List<Net>> = all
        .flatMap { n -> n.nameKeys.map { it to n } }
        .groupBy({ it.first }, { it.second })

    /** Stems of every network name, used to skip channels that cannot carry a network key. */
    private val stems = ChannelKeys.stems(all.flatMap { net -> net.names.map { ChannelKeys.key(it, "").spaced } })

    /** Fingerprint of the channel prefixes and the guide id rules; changes when either changes. */
    val rules = "$RULES_VERSION.${Integer.toHexString(allPrefixes.joinToString("|").hashCode())}.${GuideIds.rules}"

    /** Guide labels the networks answer to; [byGuide] only returns one of these. */
    private val guideLabels = (broadcast + leagueFallback.values.flatten() + willow + wrestling)
        .flatMapTo(HashSet()) { it.guide }

    /** Fingerprint of every network's names and country. */
    val keyRules = "$KEY_RULES_VERSION.${Integer.toHexString(all.joinToString("|") { "${it.names}/${it.country}" }.hashCode())}"

    /**
     * UK channels carry no broadcast keys, are never national and are scoped to country "UK";
     * their guide label is the label itself.
     */
    private fun uk(label: String, prefixes: List<String>, vararg names: String) =
        Net(label, emptySet(), prefixes, false, names.toList(), "UK")

    /** The wrestling network with this [label]; null when [league] is not a wrestling league. */
    fun wrestlingCarrier(label: String, league: League): Net? =
        if (league.group == SportGroup.WRESTLING) (broadcast + wrestling).firstOrNull { it.label == label } else null

    /**
     * The guide label recognised from the channel's guide id and name, when a known
     * network answers to it.
     */
    fun byGuide(name: String, category: String, country: String, epgId: String?, shared: Set<GuideIds.Id> = emptySet()): String? =
        GuideIds.recognise(name, category, country, epgId, shared)?.takeIf { it in guideLabels }

    /**
     * A channel's network label by name. RICK profiles match the normalised name against
     * the network prefixes; other profiles go through [networkKey] and the country. Falls
     * back to the guide table's lookup by name.
     */
    fun nameLabel(name: String, norm: String, country: String, profile: NamingProfile): String? =
        (if (profile.kind == NamingProfile.Kind.RICK)
            all.firstOrNull { net -> net.prefixes.any { norm.startsWith(it) } }?.label
        else networkKey(name, country, profile)?.let { key -> byKey[key]?.firstOrNull { it.accepts(country) } }?.label)
            ?: GuideIds.byName(name)

    /** The label a channel votes for: nothing for a guide slot channel, else its [nameLabel]. */
    fun vote(name: String, norm: String, category: String, country: String, profile: NamingProfile): String? =
        if (GuideIds.isSlot(name, category)) null else nameLabel(name, norm, country, profile)

    /**
     * The guide ids shared across several of [channels], with [vote] as each channel's
     * label. The algorithm lives in [GuideIds.shared].
     */
    fun sharedIds(channels: List<Channel>, profile: NamingProfile): Set<GuideIds.Id> =
        GuideIds.shared(channels.asSequence(), { it.epgId }) { vote(it.name, it.norm, it.category, it.country, profile) }

    /** The network a broadcast string names, matched verbatim after lowercasing and trimming. */
    fun forBroadcast(name: String): Net? {
        // Case and surrounding spaces are ignored, but inner spacing is not. " ESPN 2 " becomes
        // "espn 2", which ESPN2 lists as a key. "espn  2" with two spaces matches nothing.
        val key = name.lowercase().trim()
        // The first match in broadcast order wins.
        return broadcast.firstOrNull { key in it.keys }
    }

    /** True when the normalised channel name starts with any known network prefix. */
    fun isNetworkChannel(norm: String): Boolean = allPrefixes.any { norm.startsWith(it) }

    /**
     * Whether the channel is a network feed: by prefix for RICK profiles, else by
     * [networkKey].
     */
    fun isNetworkChannel(name: String, country: String, profile: NamingProfile): Boolean =
        if (profile.kind == NamingProfile.Kind.RICK) isNetworkChannel(Text.norm(name))
        else networkKey(name, country, profile) != null

    /**
     * The name key a channel resolves to, when it names a known network that accepts
     * [country].
     */
    fun networkKey(name: String, country: String, profile: NamingProfile): String? {
        // Matching uses only the name body left after the profile's stripping.
        val body = Names.strip(name, profile).body
        // A cheap check against the stems of all network names, done before the full key is built,
        // so most channels bail out here.
        if (!ChannelKeys.mayHaveKey(body, country, stems)) return null
        // The compact key must be built the same way as Net.nameKeys, or no lookup would ever hit.
        val nk = ChannelKeys.key(body, country).compact
        // A key no network answers to yields null.
        val entries = byKey[nk] ?: return null
        // The key is returned only if at least one network under it accepts the country. An empty
        // country accepts all.
        return nk.takeIf { entries.any { it.accepts(country) } }
    }

    /**
     * @param guide Guide labels that bind to this network; null means the network's own label.
     */
    class Net(
        val label: String,
        val keys: Set<String>,
        val prefixes: List<String>,
        val national: Boolean = true,
        val names: List<String> = emptyList(),
        /** Country of the channels this network matches; null matches any country. */
        val country: String? = "US",
        guide: Set<String>? = null,
    ) {
        /**
         * A null guide binds only the network's own label. An empty set, as RedZone, Fox Sports
         * 506 and the Netflix entries pass, binds no guide label at all.
         */
        val guide = guide ?: setOf(label)
        /**
         * Keyed with an empty country so the key depends on the name alone. Distinct so one
         * network appears once under each key in byKey, even when two of its names reduce to the
         * same key.
         */
        val nameKeys = names.map { ChannelKeys.key(it, "").compact }.distinct()

        /**
         * May this network match a channel in [channelCountry]? An empty channel country or
         * a network without a country accepts all.
         */
        fun accepts(channelCountry: String) = channelCountry.isEmpty() || country == null || channelCountry == country
    }
}
