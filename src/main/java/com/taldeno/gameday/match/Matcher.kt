package com.taldeno.gameday.match

import com.taldeno.gameday.naming.EventStyles
import com.taldeno.gameday.naming.NamingProfile
import com.taldeno.gameday.sports.SlotEvents
import com.taldeno.gameday.sports.Wrestling
import com.taldeno.gameday.sports.f1.F1Feeds
import com.taldeno.gameday.sports.f1.FeedKind
import com.taldeno.gameday.sports.tennis.CourtFeeds
import com.taldeno.gameday.sports.tennis.Courts
import com.taldeno.gameday.sports.tennis.Tournaments
import java.time.Clock
import java.time.ZoneOffset

/**
 * Finds the stream options that may carry a game among a playlist's channels: the sport's own
 * matching on channel names, plus the channels of the networks that broadcast it.
 */
class Matcher(
    channels: List<Channel>,
    private val profile: NamingProfile = NamingProfile.RICK,
    private val clock: Clock = Clock.systemDefaultZone(),
) {
    private val rick = profile.kind == NamingProfile.Kind.RICK

    private val usable = channels.filter { !dead(it.norm) }

    private val index: HashMap<String, MutableList<Channel>> = HashMap<String, MutableList<Channel>>().also { map ->
        usable.forEach { c -> c.norm.trim().split(*charArrayOf()).toSet().filter { it.length >= 3 }.forEach { token -> map.getOrPut(token) { mutableListOf() }.add(c) } }
    }

    // Only the rick profile groups network channels by name prefix.
    private val networkChannels: List<Channel> =
        if (rick) usable.filter { Networks.isNetworkChannel(it.norm) } else emptyList()

    private val keyed: Map<String, List<Channel>> = if (rick) emptyMap() else HashMap<String, MutableList<Channel>>().also { map ->
        for (c in usable) {
            val key = Networks.networkKey(c.name, c.country, profile) ?: continue
            map.getOrPut(key) { mutableListOf() }.add(c)
        }
    }

    // Channels tied to a network only through their guide id, leaving out those already matched by name.
    private val guided: Map<String, List<Channel>> = HashMap<String, MutableList<Channel>>().also { map ->
        val named: Set<Channel> = if (rick) networkChannels.toHashSet() else keyed.values.flatMapTo(HashSet()) { it }
        val shared = Networks.sharedIds(usable, profile)
        for (c in usable) {
            val epg = c.epgId ?: continue
            if (c in named) continue
            val key = Networks.byGuide(c.name, c.category, c.country, epg, shared) ?: continue
            map.getOrPut(key) { mutableListOf() }.add(c)
        }
    }

    private val raceChannels: List<Channel> = usable.filter {
        f1Group(it) || (!rick && ("" in it.norm || " formula 1 " in it.norm))
    }

    private fun f1Group(c: Channel): Boolean = "" in c.catNorm || " formula " in c.catNorm

    val channelCount: Int get() = usable.size

    /** The channels this matcher picks games from. */
    val channels: List<Channel> get() = usable

    private val dates = java.util.concurrent.ConcurrentHashMap<Channel, List<java.time.LocalDate>>()
    fun dates(c: Channel): List<java.time.LocalDate> = dates.getOrPut(c) { NameDates.parse(text(c), java.time.LocalDate.now(clock), profile.dateOrder) }

    /** The channel name as matched; folded outside the rick profile. */
    fun text(c: Channel): String = if (rick) c.name else Text.fold(c.name)

    /** Whether the channel announces no event, or, outside the rick profile, is an empty slot. */
    fun isDeadSlot(c: Channel): Boolean = dead(c.norm) || (!rick && deadSlot(c))

    // Ended, an empty brand slot, or an event naming just a network and no teams.
    private fun deadSlot(c: Channel): Boolean = eventOf(c).let {
        it.dead || c in emptySlots
            || (it.content != null && it.teams == null && Networks.networkKey(it.content, c.country, profile) != null)
    }

    /** Bare brand slots whose brand another live event channel of the same group names. */
    private val emptySlots: Set<Channel> by lazy {
        if (rick) return@lazy emptySet()
        val found = HashSet<Channel>()
        for (group in usable.groupBy { it.category }.values) {
            val slots = group.mapNotNull { c -> BARE.matchEntire(body(c))?.let { c to Text.norm(it.groupValues[1]) } }
            if (slots.isEmpty()) continue
            val air = group.filter { eventOf(it).let { e -> e.event && !e.dead } }
            for ((slot, brand) in slots) {
                if (brand.isBlank()) continue
                val name = Regex(Regex.escape(brand) + "")
                if (air.any { it !== slot && name.containsMatchIn(it.norm) }) found.add(slot)
            }
        }
        found
    }

    private fun eventOf(c: Channel): EventStyles.Event = events.getOrPut(c) { EventStyles.parse(body(c), profile.versus) }
    private val events = java.util.concurrent.ConcurrentHashMap<Channel, EventStyles.Event>()

    /** The feed name without its channel-country label, so the team names read whole. */
    private fun body(c: Channel): String = text(c).let { t ->
        profile.channelCountry.firstNotNullOfOrNull { it.find(t) }?.strip(t) ?: t
    }

    /** The best options for a game: its sport's own matching plus the carrying networks, one per channel. */
    fun streamsFor(g: Game, confirmed: Set<String> = emptySet()): List<StreamOption> {
        if (g.isRedZone) return redZone(g)
        val primary = when {
            g.league == League.F1 -> race(g)
            g.league.isRace -> raceSlots(g)
            g.league in SlotEvents.LEAGUES -> slotCard(g)
            g.league in Wrestling.LEAGUES -> wrestlingCard(g)
            g.league.kind == League.Kind.EVENT -> fightCard(g)
            g.league.isTennis -> tennis(g)
            g.league.kind == League.Kind.TOURNAMENT -> tournament(g)
            else -> teamEvents(g)
        }
        return (primary + networks(g, confirmed))
            .groupBy { it.channel.id }.map { (_, v) -> v.maxBy { it.score } }
            .sortedByDescending { it.score }.take(MAX_OPTIONS)
    }

    /** The league's fallback carriers by label, each with its channels in ranked order. */
    fun carriers(league: League): Map<String, List<Channel>> =
        (Networks.leagueFallback[league].orEmpty()).filterNot { rick && it.prefixes.isEmpty() }.associate { net ->
            val parts = channelsOf(net)
            val byPart = compareByDescending<Channel> { it.archiveDays }
                .thenByDescending { quality(it) }
            (net.label to (parts.flatten().distinctBy { it.id }.sortedWith(byPart) + guidedOf(net).sortedWith(byPart)))
        }

    // The network's channels per name prefix (rick) or per name key.
    private fun channelsOf(net: Networks.Net) = if (rick) net.prefixes.map { p -> networkChannels.filter { it.norm.startsWith(p) } }
        else net.nameKeys.map { k -> k.let(keyed::get).orEmpty().filter { net.accepts(it.country) } }

    /** Channels tied to the network through their guide ids. */
    private fun guidedOf(net: Networks.Net) = net.guide.flatMap { guided[it].orEmpty() }.distinctBy { it.id }

    private fun terms(t: Team, league: League): List<Term> = teamTerms(t, league)

    /** Channels naming both teams near the game's day, scored by how strongly each team is named. */
    private fun teamEvents(g: Game): List<StreamOption> {
        val away = g.away ?: return emptyList()
        val home = g.home ?: return emptyList()
        val ta = terms(away, g.league)
        val tb = terms(home, g.league)
        val common = ta.map { it.text }.toSet() intersect tb.map { it.text }.toSet()
        val shared = ta.filterNot { it.text in common }
        val sharedB = tb.filterNot { it.text in common }
        val codeA = if (rick) null else away.abbr()
        val codeB = if (rick) null else home.abbr()
        val candA = candidates(shared + listOfNotNull(codeA?.let { Term(it, 3) }))
        if (candA.isEmpty()) return emptyList()
        val candB = candidates(sharedB + listOfNotNull(codeB?.let { Term(it, 3) }))
        val game = g.start.atZone(US_EASTERN).toLocalDate()
        val utcDay = g.start.atZone(ZoneOffset.UTC).toLocalDate()
        val otherSports = SPORT_WORDS - g.league.sportWords.toSet()
        return candA.filter { it in candB }.mapNotNull { c ->
            val inA = shared.filter { c.norm.contains(it.text) }.maxOfOrNull { it.weight } ?: 0
            val inB = sharedB.filter { c.norm.contains(it.text) }.maxOfOrNull { it.weight } ?: 0
            // A team named only by its code counts when the channel's event lists that code as a side.
            val (a, b) = if ((inA == 0 || inB == 0) && (codeA != null || codeB != null)) {
                val told = eventOf(c).teams
                val told2 = if (told != null) setOf(Text.norm(told.first), Text.norm(told.second)) else emptySet()
                (if (inA == 0 && codeA in told2) 3 else inA) to (if (inB == 0 && codeB in told2) 3 else inB)
            } else inA to inB
            if (a == 0 || b == 0) return@mapNotNull null
            if (!datesFit(c, game)) return@mapNotNull null
            if (otherSports.any { c.norm.contains(it) }) return@mapNotNull null
            if (g.league.rejectWords.any { it in c.norm || it in c.catNorm }) return@mapNotNull null
            if (g.league.nationalTeams && !nationalFixture(c, g)) return@mapNotNull null
            if (!rick && deadSlot(c)) return@mapNotNull null
            val ds = dates(c)
            val du = if (ds.isEmpty()) 0 else if (ds.any { it in setOf(game, utcDay) }) 4 else -6
            val eventWord = g.league.tags.any { it in c.norm || it in c.catNorm }
            val hits = a + b
            // Weak name matches need league or date evidence; failing that, only a non-rick channel
            // whose event lists both teams may pass.
            if (hits < 6 && (if (g.league.collegiate) hits < 4 || (!eventWord && ds.isEmpty())
                    else (!eventWord || hits < 2) && (ds.isEmpty() || hits < 4))) {
                if (rick || hits < 4) return@mapNotNull null
                if (!eventShaped(c, shared, sharedB)) return@mapNotNull null
            }
            StreamOption(
                c,
                Text.clean(c.name),
                score = 10 + hits.coerceAtMost(8) * 2 + (if (eventWord) 5 else 0) + du + countryScore(c, g.league) + homeEventScore(c, g.league) + quality(c),
            )
        }
    }

    /** A national-team fixture by its rugby words, or a channel airing near kickoff. */
    private fun nationalFixture(c: Channel, g: Game): Boolean {
        if (TEST_WORDS.any { it in c.norm || it in c.catNorm }) return true
        return SlotTimes.near(c, g.start, NATIONAL_SLOT)
    }

    private fun race(g: Game): List<StreamOption> {
        val place = Text.norm(g.eventName + " " + g.city + " " + g.country)
        val session = sessionTest(g.raceKey)
        val game = g.start.atZone(US_EASTERN).toLocalDate()
        val places = if (rick) emptyList() else racePlaces(g)

        return raceChannels.mapNotNull { c ->
            // Outside rick the channel must name a race place and be a broadcast feed; rick reads the venue from the name.
            if (if (!rick) !(places.any { it in c.norm } && !deadSlot(c) && (F1Feeds.read(text(c), c.norm, c.catNorm)?.kind ?: FeedKind.BROADCAST) == FeedKind.BROADCAST) else !(raceLocation.find(c.name)?.groupValues?.get(1)?.let { Text.norm(it) }?.let { it.isNotBlank() && it in place } ?: return@mapNotNull null)) return@mapNotNull null
            if (!session(c.norm)) return@mapNotNull null
            if (!datesFit(c, game)) return@mapNotNull null
            StreamOption(c, Text.clean(c.name), 40 + countryScore(c, g.league) + quality(c))
        }
    }

    /** Fight channels whose name fits the card, on its day. */
    private fun fightCard(g: Game): List<StreamOption> {
        val game = g.start.atZone(US_EASTERN).toLocalDate()
        return index[""].orEmpty().mapNotNull { c ->
            val score = FightSlots.fit(c.norm, c.catNorm, g) ?: return@mapNotNull null
            if (!datesFit(c, game) || !rick && deadSlot(c)) return@mapNotNull null
            StreamOption(c, Text.clean(c.name), 40 + score + countryScore(c, g.league) + quality(c))
        }
    }

    /** Red-zone channels on the game's day. */
    private fun redZone(g: Game): List<StreamOption> {
        val game = g.start.atZone(US_EASTERN).toLocalDate()
        return usable.asSequence()
            .filter { RedZoneChannels.mayBe(it.norm) && RedZoneChannels.isRedZone(text(it), it.catNorm) }
            .filter { datesFit(it, game) && (rick || eventOf(it).let { e -> !e.dead } && it !in emptySlots) }
            .map { StreamOption(it, Text.clean(it.name), 40 + countryScore(it, League.NFL) + Quality.sportsScore(it.norm, it.catNorm, it.name)) }
            .sortedWith(compareByDescending<StreamOption> { it.score }.thenBy { it.channel.name }).take(MAX_OPTIONS).toList()
    }

    /** The channels the slot-event card assigns to this game. */
    private fun slotCard(g: Game): List<StreamOption> = (slotCards[g.id]?.members ?: emptyList()).map { slot ->
        StreamOption(slot.channel, Text.clean(slot.channel.name), 40 + slot.fit + countryScore(slot.channel, g.league) + quality(slot.channel))
    }

    private val slotCards: Map<String, SlotEvents.Card> by lazy { SlotEvents.cards(usable, clock.instant()).associateBy { it.game.id } }

    /** Channels of the wrestling carrier with this label. */
    fun carrierChannels(label: String, league: League = League.WWE): List<Channel> {
        val net = Networks.wrestlingCarrier(label, league) ?: return emptyList()
        return (channelsOf(net).flatten() + guidedOf(net)).distinctBy { it.id }
    }

    private fun wrestlingCard(g: Game): List<StreamOption> = (Wrestling.cards(usable, clock.instant()).firstOrNull { it.game.id == g.id }?.members ?: emptyList()).map { m ->
        StreamOption(m.channel, Text.clean(m.channel.name), 40 + m.fit + countryScore(m.channel, g.league) + quality(m.channel))
    }

    /** The session test for a motorsport key: practice, qualifying, or for a race (or no key) neither. */
    private fun motorSession(key: String?): (String) -> Boolean {
        val practice = listOf(" practice ", " traening ", " training ")
        val qual = listOf(" qualifying ", " quali ", " kvalifikation ", " qualification ")
        fun sees(n: String) = qual.any(n::contains)
        fun airs(n: String) = practice.any(n::contains)
        fun qualified(n: String) = !airs(n) && !sees(n)
        return when (key) { "Race", null -> ::qualified; "Qual" -> ::sees; else -> ::airs }
    }

    /** Motorsport channels tagged for the league that name the race's city or title. */
    private fun raceSlots(g: Game): List<StreamOption> {
        val places = listOf(g.city, g.title).map { Text.norm(it) }.filter { it.trim().length >= 3 }.distinct()
        if (places.isEmpty()) return emptyList()
        val game = g.start.atZone(US_EASTERN).toLocalDate()
        val narrowSession = motorSession(g.raceKey)

        return index.let { idx -> g.league.tags.flatMap { idx[it.trim().split(*charArrayOf()).first()].orEmpty() }.distinct() }.mapNotNull { c ->
            val n = c.norm
            if (g.league.tags.none { it in n || it in c.catNorm }) return@mapNotNull null
            if (places.none { it in n }) return@mapNotNull null
            if (g.league.rejectWords.any { it in n || it in c.catNorm }) return@mapNotNull null
            if (!narrowSession(n)) return@mapNotNull null
            if (!datesFit(c, game)) return@mapNotNull null
            if (!rick && deadSlot(c)) return@mapNotNull null
            StreamOption(c, Text.clean(c.name), 40 + countryScore(c, g.league) + quality(c))
        }
    }

    /** Tournament channels naming the title, with golf evidence or as the Masters pay-per-view. */
    private fun tournament(g: Game): List<StreamOption> {
        val words = Text.norm(g.title).removePrefix(" the ").let { if (it.startsWith(" ")) it else " $it" }
        if (words.isBlank()) return emptyList()
        // Look channels up by the title's distinctive words, or by any longer word when there are none.
        val key = words.trim().split(*charArrayOf()).let { t -> t.filter { it.length >= 3 && it !in STOP && it !in GOLF_WORDS } }
            .ifEmpty { words.trim().split(*charArrayOf()).filter { it.length >= 3 } }
        val game = g.start.atZone(US_EASTERN).toLocalDate()
        val canonical = words == " masters " || words.startsWith(" masters tournament")
        return key.flatMap { index[it].orEmpty() }.distinct().mapNotNull { c ->
            val n = c.norm
            val ppv = canonical && " masters ppv " in c.catNorm
            if (!ppv) {
                if (!(n.contains(words) && GOLF_EVIDENCE.any { it in n || it in c.catNorm })) return@mapNotNull null
            }
            if (g.league.rejectWords.any { it in n || it in c.catNorm }) return@mapNotNull null
            if (!rick && deadSlot(c)) return@mapNotNull null
            val course = dates(c)
            if (course.isNotEmpty() && course.none { java.time.temporal.ChronoUnit.DAYS.between(game, it) in -1..4 }) return@mapNotNull null
            if (!ppv) {
                val air = roundOf(n)
                if (air != null && g.period > 0) {
                    // During a break the next round may already be on.
                    val pinned = air == g.period || (g.inBreak && air == g.period + 1)
                    if (!pinned) return@mapNotNull null
                }
            }
            StreamOption(c, Text.clean(c.name), 40 + countryScore(c, g.league) + quality(c))
        }
    }

    /** Channels naming the tournament, with tennis evidence or a court name. */
    private fun tennis(g: Game): List<StreamOption> {
        val bracket = Tournaments.aliases(g.title, g.eventName, g.city).map { " $it " }
        val majorForm = Tournaments.tier(g.title, g.eventName, g.city) == 0
        val foreign = if (g.league == League.ATP) "" else ""
        val otherLife = if (g.league == League.ATP) "" else ""
        return bracket.flatMap { al -> index[al.trim().split(*charArrayOf()).maxBy { it.length }].orEmpty() }.distinct().mapNotNull { c ->
            val n = c.norm
            if (bracket.none { it in n }) return@mapNotNull null
            if (TENNIS_EVIDENCE.none { it in n || it in c.catNorm }) {
                val track = Courts.read(c.name)
                if (track == null && (!majorForm || "" in n || "" in c.catNorm)) return@mapNotNull null
            }
            if (g.league.rejectWords.any { it in n || it in c.catNorm }) return@mapNotNull null
            if (!majorForm && otherLife in n && foreign !in n) return@mapNotNull null
            if (!rick && deadSlot(c)) return@mapNotNull null
            if (CourtFeeds.over(c.name)) return@mapNotNull null
            if (!CourtFeeds.dayFits(c, dates(c), g)) return@mapNotNull null
            val penalty = if (CourtFeeds.matchSlot(c.name, bracket.map(String::trim))) 22
                else Courts.read(c.name)?.let { if (it.main) 0 else 10 } ?: 0
            StreamOption(c, Text.clean(c.name), 40 + countryScore(c, g.league) + quality(c) - penalty)
        }
    }

    /** The round a channel name announces, by number or by word. */
    private fun roundOf(n: String): Int? = ROUND_NUMBER.find(n)?.groupValues?.get(1)?.toInt()
        ?: ROUND_WORDS.entries.firstOrNull { it.key in n }?.value

    /** The race's city, country and event name without grand-prix words, padded for whole-word matching. */
    private fun racePlaces(g: Game): List<String> =
        listOf(g.city, g.country, g.eventName).map { GRAND_PRIX.replace(Text.norm(it), " ").trim() }
            .filter { it.length >= 3 }.distinct().map { " $it " }

    /** Whether the channel's event names one team on each side. */
    private fun eventShaped(c: Channel, ta: List<Term>, tb: List<Term>): Boolean {
        val told = eventOf(c).teams ?: return false
        val (one, two) = told
        if (deadSlot(c)) return false
        return (eventShapedNames(Text.norm(one), ta) && eventShapedNames(Text.norm(two), tb))
            || (eventShapedNames(Text.norm(one), tb) && eventShapedNames(Text.norm(two), ta))
    }
    private fun eventShapedNames(title: String, terms: List<Term>) = terms.any { it.text in title }

    /** The team's code, when it is a single word of two to five characters. */
    private fun Team.abbr(): String? = Text.norm(abbr).let { if (it.trim().length in 2..5 && ' ' !in it.trim()) it else null }

    /** The channel-name test for an F1 session key. */
    private fun sessionTest(key: String?): (String) -> Boolean = when (key) {
        "Race" -> { n -> " race " in n && " sprint " !in n }
        "Qual" -> { n -> " quali" in n && " sprint " !in n }
        "SS" -> { n -> " sprint quali" in n || " sprint shootout " in n }
        "" -> { n -> " sprint " in n && " quali" !in n && " shootout " !in n }
        else -> { n -> " practice " in n || "" in n || "" in n || "" in n }
    }

    /** Options from the networks broadcasting the game and from the league's fallback carriers. */
    private fun networks(g: Game, confirmed: Set<String>): List<StreamOption> {
        val direct = g.networks.mapNotNull { Networks.forBroadcast(it) ?: Networks.wrestlingCarrier(it, g.league) }
        val nets = direct + (Networks.leagueFallback[g.league].orEmpty())
        val homeHit = HashSet<Long>()
        val found = nets.flatMap { net ->
            val named = channelsOf(net)
            val guide = guidedOf(net)
            val parts = named + (if (guide.isEmpty()) emptyList() else listOf(guide))
            val preferred = if (named.any(List<Channel>::isNotEmpty)) 20 else 0
            parts.flatMapIndexed { i, part ->
                // Guide-only channels rank below the network's named channels when it has any.
                val rebroadcast = i >= named.size
                part.map { c ->
                    val ranked = (if (net.national) 56 else 36) - if (rebroadcast) preferred else 0
                    val fit = isHome(c, g.league) || (!rick || rebroadcast) && g.league.homeFirst && c.country.isEmpty()
                        && net.country == g.league.homeCountries.first()
                    if (fit && rebroadcast) homeHit += c.id
                    StreamOption(c, net.label + "" + Text.clean(c.name), ranked - i * 2 + (if (fit) {
                        if (net.label in confirmed) CONFIRMED else UNCONFIRMED
                    } else 0) + catchUp(c, g.league) + quality(c) - if (!rick && c.country.isEmpty()) UNKNOWN_COUNTRY else 0, net.label)
                }
            }
        }
        if (!g.league.homeFirst) return if (g.league in League.LEGACY) found else bestCopies(found)
        // Home options are thinned to the best copies; the rest follow unchanged.
        val (lead, tail) = found.partition { isHome(it.channel, g.league) || it.channel.id in homeHit }
        return bestCopies(lead) + tail
    }

    /** The best-scored options per network, at most [CARRIER_COPIES] each. */
    private fun bestCopies(options: List<StreamOption>) = options.groupBy { it.net }
        .flatMap { (_, group) -> group.sortedByDescending { it.score }.take(CARRIER_COPIES) }

    private fun candidates(terms: List<Term>): Set<Channel> {
        val result = HashSet<Channel>()
        terms.forEach { term -> term.text.trim().split(*charArrayOf()).filter { it.length >= 3 && it !in STOP }.forEach { word -> index[word]?.let { result += it } } }
        return result
    }

    /** Whether a date in the channel name falls on the game's day or the next; no dates is no evidence. */
    private fun datesFit(c: Channel, game: java.time.LocalDate): Boolean {
        val dates = dates(c)
        if (dates.isEmpty()) return true
        return dates.any { java.time.temporal.ChronoUnit.DAYS.between(game, it) in 0..1 }
    }

    private fun countryScore(c: Channel, league: League) = league.homeCountries.indexOf(c.country).let { if (it >= 0) 15 - it * 4 else 0 }

    /** Bonus for a home channel that keeps an archive. */
    private fun catchUp(c: Channel, league: League) = if (isHome(c, league) && c.archiveDays > 0) CATCH_UP else 0

    /** A channel in the league's first home country, for leagues that prefer home. */
    private fun isHome(c: Channel, league: League) = league.homeFirst && c.country == league.homeCountries.first()

    private fun homeEventScore(c: Channel, league: League) = if (isHome(c, league)) HOME_EVENT + catchUp(c, league) else 0

    internal fun quality(c: Channel): Int =
        if (rick) Quality.score(c.norm, c.catNorm) else Quality.sportsScore(c.norm, c.catNorm, c.name)

    /** Names announcing that the channel carries nothing. */
    private fun dead(n: String): Boolean =
        n.startsWith(" ended ") || " no event" in n || " no scheduled event " in n

    private companion object {
        val GRAND_PRIX = Regex(" (grand prix|gp|formula 1|f1) ")
        /** Words marking a national-team rugby fixture. */
        val TEST_WORDS = listOf(
            " rugby union ", " test rugby ", " bledisloe ", " rugby championship ", " autumn nations ",
            " nations series ", " nations championship ", " six nations ", " 6 nations ", " pacific nations ",
            " rugby world cup ", " lions tour ", " freedom cup ", " mandela ", " all blacks ",
            " wallabies ", " springboks ", " pumas ",
        )
        val NATIONAL_SLOT = java.time.Duration.ofHours(3)
        val TENNIS_EVIDENCE = listOf(" tennis ", " tenis ", "", "", " 1000 ", " masters 1000 ")
        val GOLF_EVIDENCE = listOf("", "")
        val GOLF_WORDS = setOf("championship", "classic", "open", "invitational", "tournament", "", "", "tour", "presented")
        val ROUND_NUMBER = Regex("")
        val ROUND_WORDS = mapOf(" first round " to 1, " second round " to 2, " third round " to 3, " fourth round " to 4, " final round " to 4)
        val STOP = setOf("new", "york", "", "angeles", "", "saint", "the", "and", "city", "state", "united", "university", "college", "north", "south", "east", "west", "central", "", "")
        const val CATCH_UP = 3
        const val HOME_EVENT = 100
        const val UNKNOWN_COUNTRY = 4
        const val CONFIRMED = 60
        const val UNCONFIRMED = -100
        const val CARRIER_COPIES = 2
        const val MAX_OPTIONS = 15
        const val COURT_BELOW = 10
        const val MATCH_BELOW = 22
        const val GUIDE_BELOW = 20
        const val ABBR = 3
        val BARE = Regex("")
        val raceLocation = Regex("")
    }
}

/** A match term: normalised text and how much a hit on it weighs. */
internal data class Term(val text: String, val weight: Int)

/** Canonical terms for a team: display name, nickname, abbreviation, location,
 *  and any aliases. Nick weighs less than location for collegiate teams. */
internal fun teamTerms(t: Team, league: League): List<Term> {
    val out = mutableListOf<Term>()
    fun add(v: String?, w: Int) {
        // A null field adds nothing.
        val term = v?.let { Text.norm(it) } ?: return
        // Terms shorter than three characters after trimming are dropped, so tiny abbreviations
        // never become match terms.
        if (term.trim().length >= 3) out += Term(term, w)
    }
    add(t.display, 4)
    add(t.nick, if (league.collegiate) 1 else 2)
    add(t.short, 2)
    add(t.location, if (league.collegiate) 2 else 1)
    for (a in Aliases.forTeam(league, t)) add(a, 2)
    return out
}
