/*
 * Sorts live channels into lineup sections and then builds the lineup from them. build looks up
 * each category's country once and shares that map with classify and with the logo-owner lookup.
 * classify makes one Group per wanted category and one Item per channel in such a group, then
 * gives every Item a TvSection through ordered passes whose earlier rules win. assemble reads only
 * what classify left on the items (section, key, source, local) and turns them into network,
 * national-feed, local-station and leftover entries before picking logos, so classify must always
 * run first.
 */
package com.taldeno.gameday.lineup

import com.taldeno.gameday.data.LiveChannel
import com.taldeno.gameday.match.Quality
import com.taldeno.gameday.match.Text
import com.taldeno.gameday.naming.ChannelKeys
import com.taldeno.gameday.naming.EventStyles
import com.taldeno.gameday.naming.NamingProfile

/**
 * Holds only constant patterns and sets; all per-call state lives in the Group and Item objects
 * that classify creates.
 */
object TvClassifier {
    const val ALL = "*"
    private const val DAY = ""
    private const val MON = ""
    /** Version of the classification rules. */
    const val RULES_VERSION = 3

    /** Classifies and assembles in one step. */
    fun build(
        channels: List<LiveChannel>,
        categories: Map<String, String>,
        countries: Collection<String>,
        hints: Hints,
        profile: NamingProfile = NamingProfile.RICK,
    ): Lineup {
        // Computed once so that classify and logoOwners see the same country for every category.
        val countryOf = Names.groupCountries(categories, channels, profile)
        // Passed as a lambda so that owners are computed only when pickLogos asks, and only for
        // the logo bases it names.
        val c = classify(channels, categories, countries, profile, countryOf)
        // The lambda reuses the countryOf map computed above, so owner lookup groups channels by
        // the same countries classify used.
        return assemble(c, countries.toList(), hints) { bases -> logoOwners(channels, categories, bases, profile, countryOf) }
    }

    /** For each logo base, the most common channel key using it, overall and per country. */
    internal fun logoOwners(
        channels: List<LiveChannel>,
        categories: Map<String, String>,
        bases: Set<String>,
        profile: NamingProfile = NamingProfile.RICK,
        countryOf: Map<String, String> = Names.groupCountries(categories, channels, profile),
    ): Map<String, Logos.Owner> {
        // Maps each logo base to a set of (country, compact key) pairs, so many copies of one key
        // in one country count once.
        val seen = HashMap<String, HashSet<Pair<String, String>>>()
        for (ch in channels) {
            val icon = ch.icon
            // Channels with a null or blank icon have no base and cannot own one.
            if (icon.isNullOrBlank()) continue
            val base = Logos.base(icon)
            // Only bases the caller asked about are tracked, which keeps the map small.
            if (base !in bases) continue
            // A category with no known country falls back to a blank country, which is grouped
            // like any other value.
            val country = countryOf[ch.categoryId].orEmpty()
            seen.getOrPut(base) { HashSet() }
                .add(country to key(Names.strip(ch.name, profile).body, country).compact)
        }
        val owners = HashMap<String, Logos.Owner>()
        for ((base, pairs) in seen) {
            // Because the pairs are deduplicated, a key appears here once per country that uses
            // the base, so Logos.mostCommon weighs keys by country count; e.g. key abc in US and
            // CA and key xyz in UK gives [abc, abc, xyz].
            val keys = pairs.map { it.second }
            val byCountry = HashMap<String, String>()
            for ((country, own) in pairs.groupBy({ it.first }, { it.second })) {
                // Each country may only pick among its own keys, but those keys keep their
                // cross-country weight; with the example above, a UK that had both abc and xyz
                // would weigh abc 2 to xyz 1.
                byCountry[country] = Logos.mostCommon(keys.filter { it in own })
            }
            owners[base] = Logos.Owner(Logos.mostCommon(keys), byCountry)
        }
        return owners
    }

    private val loopsGroup = Regex("")
    /**
     * Matched against upper-cased titles, and only as whole words, so a word that merely contains
     * EVENT does not match.
     */
    private val eventsGroup = Regex("""\b(PPV|EVENTS?|REPLAY|PASS)\b""")
    private val broadcasterGroup = Regex("")
    /**
     * The first alternative is anchored at both ends, so its words count only when they are the
     * whole title; the other alternatives match anywhere in the title.
     */
    private val serviceGroup = Regex(
        """^(AT&T|PRIME|TUBI|ROKU|PEACOCK|PLUTO|SAMSUNG|XUMO|SLING|PLEX|TV)$""" +
            """|NETFLIX|HULU|DISNEY\+|PARAMOUNT\+|HBO MAX|CINEMANIA|CINEMA TV SHOWS|ONEPLAY|SKY STORE|SKY MIX""" +
            """|APPLE TV\+|PRIME VIDEO|SERIES|ORIGINAL|REALITY SHOW|MC VIDEO|CINE PRO"""
    )
    private val foreignGroup = Regex("""UKRAINE""")

    /**
     * Tried in list order on the upper-cased title, and the first match wins; e.g. NEWS SPORT
     * gives NEWS through the anchored pattern, while SPORTS NEWS fails that anchor and gives
     * SPORTS.
     */
    private val groupGenres = listOf(
        Regex("""^NEWS""") to Genre.NEWS,
        Regex("""MOVIES|CINEMA""") to Genre.MOVIES,
        Regex("""^KIDS""") to Genre.KIDS,
        Regex("""SPORT""") to Genre.SPORTS,
        Regex("""DOCUMENTARY|DISCOVERY""") to Genre.DOCS,
        Regex("""^MUSIC""") to Genre.MUSIC,
    )

    /** Group titles that are named after a network. */
    private val NETWORK_GROUPS = setOf("", "", "", "", "")

    /**
     * Items whose keys also appear in groups with these titles are kept as service channels when
     * they sit in a LINEUP group.
     */
    private val FAST_GROUPS = setOf(
        "TUBI", "ROKU", "PRIME", "PEACOCK", "PLUTO", "SAMSUNG", ""
    )
    /**
     * Items carrying one of these brands are never matched against local stations; see
     * localsAllowed.
     */
    private val SERVICE_BRANDS = setOf("PRIME", "", "TUBI", "", "PLUTO")
    /**
     * Two-letter brands in this set do not mark an item as foreign in classify.
     */
    private val HOME_BRANDS = setOf("", "", "", "", "", "", "", "", "")

    /* Shared with naming/ChannelKeys. */
    private val QUALITY = ChannelKeys.QUALITY
    private val KEEP_FEED_AFTER = ChannelKeys.KEEP_FEED_AFTER
    private val AU_REGIONS = ChannelKeys.AU_REGIONS

    /**
     * Applied to lower-case spaced keys, and the first pair whose pattern matches wins, so order
     * decides overlaps; e.g. a key holding both kids and news words is KIDS, because KIDS comes
     * before NEWS.
     */
    private val genreWords: List<Pair<Genre, Regex>> = listOf(
        Genre.ENTERTAINMENT to Regex("""\b(adult swim|hsn\d?|qvc\w*|shop ?lc|jewelry|shopping)\b"""),
        Genre.KIDS to Regex("""\b(kids?|disney( jr| junior| channel| xd)?|nickelodeon|nick ?jr|nicktoons|teen ?nick|cartoon|cartoonito|boomerang|baby ?(tv|first)|universal kids|duck ?tv|cbeebies|cbbc|citv|tiny pop|toons?|discovery family|treehouse|jim jam|kartoon|moonbug|pbs kids|nat geo kids)\b"""),
        Genre.SPORTS to Regex("""\b(sports?|espn\w*|nfl|nba|mlb|nhl|golf|tennis|bein|tsn|dazn|eurosport|redzone|racing|nbcsn|csn|bally|fanduel|sportsnet|masn\d?|tudn|willow|cricket|yes network|msg\w*|nesn|sny|marquee|altitude|root sports|big ten|sec network|acc network|pac 12|longhorn|olympic|wwe|ufc|fight|boxing|wrestling|f1|formula|nascar|speed|stadium|tvg|horse|ocho|pga|rugby|afl|nrl|footy|kayo|laliga|bundesliga|uefa|fifa|mls|wnba|premier (sports|league)|motogp|supercross|cowboy channel|outdoor|sportsman|pursuit|fubo|tnt sport|sky sport|premier sport)\b"""),
        Genre.NEWS to Regex("""\b(news\w*|cnn|msnbc|ms now|cnbc|bloomberg|cspan|cheddar|weather|accuweather|i24|cgtn|al jazeera|aljazeera|euronews|france 24|dw|nhk|sky news|gb news|newsmax|newsnation|hln|fox business|livenow|scripps|yahoo finance|c span|cbc|rt|trt|bbc world|cna|ewtn news)\b"""),
        Genre.MOVIES to Regex("""\b(movies?|cinema|cine|films?|hbo|cinemax|showtime|starz|encore|epix|mgm|screenpix|flix|lifetime movie|hallmark (movies|mystery|movies and mysteries)|tcm|fxm|sundance|ifc|indieplex|retroplex|movieplex|moviesphere|the movie channel|sky cinema|film4|5starmax|moremax|actionmax|thrillermax|outermax|max latino|cinemoi|lionsgate)\b"""),
        Genre.DOCS to Regex("""\b(discovery|history|national geographic|animal planet|smithsonian|science|investigation discovery|documentar\w*|docs?|crime and investigation|military history|american heroes|destination america|curiosity|magellan\w*|love nature|bbc earth|quest|nat geo)\b"""),
        Genre.MUSIC to Regex("""\b(music|mtv (live|hits|classic|80s|90s|00s|2)|mtv\d+s|vh1|bet (jams|soul)|cmt|fuse|revolt|stingray|vevo|axs|kerrang|kiss|magic|the box|box hits|clubland|now (70s|80s|90s)|qello|mezzo|trace|jukebox|4music|country music|karaoke)\b"""),
    )

    private val eventName = Regex("", RegexOption.IGNORE_CASE)
    private val loopName = Regex("", RegexOption.IGNORE_CASE)
    /**
     * Whole-word and case-insensitive, so it rejects names where radio is only part of a longer
     * word.
     */
    private val radioName = Regex("""\bradio\b""", RegexOption.IGNORE_CASE)
    private val ppvWord = Regex("", RegexOption.IGNORE_CASE)
    private val anyDigit = Regex("")
    /**
     * The trailing extra/plus branch needs a one- or two-digit number followed by a space at the
     * end, which isSlot supplies by padding; e.g. channel extra 12 matches, but channel plus 123
     * does not.
     */
    private val slotKey = Regex("""\b(overflow|alt|alternate)\b( \d+)?|\b(extra|plus) \d{1,2} $""")
    private val MONTHS = "".split(*charArrayOf())

    /** Display order of networks. */
    private val NETWORK_ORDER = listOf(
        "", "", "", "",
        "", "", "",
        "", "", "", "",
    )

    private val displayDrop = Regex("", RegexOption.IGNORE_CASE)
    /**
     * Upper-cased once so displayName can compare words without regard to case.
     */
    private val QUALITY_UPPER = QUALITY.map { it.uppercase() }.toSet()
    /**
     * Suffixes that displayName strips from the end of a name, unless the word before them is in
     * KEEP_FEED_AFTER.
     */
    private val FEED_WORDS_UPPER = setOf("EAST", "WEST", "PACIFIC", "+1")

    /**
     * groupKind never returns LINEUP; classify sets it only by changing SERVICE groups whose
     * channels largely repeat genre channels.
     */
    enum class Kind { LOOPS, EVENTS, BROADCASTER, SERVICE, FOREIGN, GENRE, LINEUP }

    /**
     * One per wanted category. title is the upper-cased group title used for pattern matching,
     * while display keeps its original case. kind is mutable because classify can change it after
     * the items have been counted.
     */
    class Group(
        val id: String,
        val name: String,
        val country: String,
        val title: String,
        var kind: Kind,
        /** Display-cleaned title for human-facing surfaces. */
        val display: String = title,
    ) {
        /**
         * Filled by classify in channel order.
         */
        val items = ArrayList<Item>()
        /**
         * Fraction from 0 to 1 of items that have a guide, and 0.0 for an empty group; classify
         * sets it only after all items are added and compares it with 0.15.
         */
        var guideShare = 0.0
        /** Genre guessed from the group title, or null. */
        val genre = groupGenre(title)
        /** Normalized group name, precomputed for rank(). */
        val catNorm = Text.norm(name)
        /**
         * Fixed when the group is built; such groups get the key trimming and the logo sourcing in
         * pickLogos.
         */
        val networkNamed = title in NETWORK_GROUPS
    }

    /**
     * One per channel whose category produced a wanted group; brand, body and full come from
     * Names.strip.
     */
    class Item(
        val ch: LiveChannel,
        val group: Group,
        val brand: String?,
        val body: String,
        val full: String,
    ) {
        /**
         * Computed on first use and then cached, so the rewrite of spaced and compact in classify
         * is seen by every later reader; the lazy mode has no locking, so an Item must be used
         * from one thread.
         */
        val key by lazy(LazyThreadSafetyMode.NONE) { TvClassifier.key(body, group.country) }
        /** Normalized name, precomputed for rank(). */
        val norm by lazy(LazyThreadSafetyMode.NONE) { FastText.norm(ch.name) }
        /**
         * Added to the rank score: 0 by default, lowered by one for rescued event-group items, and
         * set to -1 or -4 for copies found in broadcaster, lineup or service groups; a later
         * assignment replaces the earlier decrement.
         */
        var source = 0
        /**
         * Null only while classify runs; every path through classify ends by setting it.
         */
        var section: TvSection? = null
        var local: Locals.Hit? = null
        /**
         * Short tag naming the rule that decided the section; it stays empty where a default
         * network or service branch applies.
         */
        var why = ""
    }

    /**
     * items keeps channel order, and groups keeps the iteration order of the category map.
     */
    class Classified(
        val items: List<Item>,
        val groups: List<Group>,
    )

    /**
     * Patterns are tried in the order shown, and the first that matches anywhere in the title
     * decides; GENRE applies when none does. Titles are expected in upper case.
     */
    internal fun groupKind(title: String) = when {
        loopsGroup.containsMatchIn(title) -> Kind.LOOPS
        eventsGroup.containsMatchIn(title) -> Kind.EVENTS
        broadcasterGroup.containsMatchIn(title) -> Kind.BROADCASTER
        serviceGroup.containsMatchIn(title) -> Kind.SERVICE
        foreignGroup.containsMatchIn(title) -> Kind.FOREIGN
        else -> Kind.GENRE
    }

    /**
     * Null when no group pattern matches.
     */
    private fun groupGenre(title: String): Genre? =
        groupGenres.firstOrNull { (re, _) -> re.containsMatchIn(title) }?.second

    /* Delegates to naming/ChannelKeys. */

    internal fun key(body: String, country: String) =
        ChannelKeys.key(body, country)

    internal fun compact(spaced: String) = ChannelKeys.compact(spaced)

    internal fun keyIsEmpty(body: String, country: String) =
        ChannelKeys.keyIsEmpty(body, country)

    /**
     * Null when no keyword pattern matches; otherwise the genre of the first matching entry in
     * genreWords order.
     */
    internal fun keywordGenre(spaced: String): Genre? =
        genreWords.firstOrNull { (_, re) -> re.containsMatchIn(spaced) }?.first

    /** Splits "name 12" into ("name", "12") when the key ends in a separate number. */
    private fun familyMember(spaced: String): Pair<String, String>? {
        // Walks back over trailing digits. The result is null when there are none, when they are
        // not preceded by a space, or when fewer than two characters come before them; e.g. movie
        // 12 gives (movie, 12), movie12 gives null, and " 5" gives null.
        var end = spaced.length
        while (end > 0 && spaced[end - 1] in '0'..'9') end--
        if (end == spaced.length || end < 2 || spaced[end - 1] != ' ') return null
        // Keeps keys such as 12 34 from splitting, since the part before the space would end in a
        // digit.
        if (spaced[end - 2] in '0'..'9') return null
        return spaced.substring(0, end - 1) to spaced.substring(end)
    }

    /**
     * Cheap filter run before the eventName regex: an @ or | anywhere counts at once, and the
     * digit-based word checks run only when a digit is present.
     */
    private fun mayBeEvent(full: String): Boolean {
        var hasDigit = false
        for (c in full) {
            if (c == '@' || c == '|') return true
            if (c in '0'..'9') hasDigit = true
        }
        val l = full.lowercase()
        if ("" in l || "no event" in l || "event only" in l) return true
        // Every check below needs a digit next to a word, so a name without digits can stop here.
        if (!hasDigit) return false
        // Looks for digits around separators and words; e.g. game 7:30 passes the colon check,
        // since 7 comes before and 3 after, and event 2 passes the event check.
        return (digitAround(l, ":", before = true, after = true)
            || digitAround(l, "-", before = true, after = true)
            || digitAround(l, "", before = true)
            || digitAround(l, "", before = true)
            || "(espn+" in l
            || "" in l
            || "" in l
            || digitAround(l, "espn+", after = true)
            || digitAround(l, "", before = true)
            || digitAround(l, "", after = true)
            || digitAround(l, "event", after = true)
            || digitAround(l, "replay", after = true)
            || MONTHS.any { digitAround(l, " $it", before = true) })
    }

    /**
     * For every place the word occurs, skips spaces on each side and checks whether the nearest
     * other character is a digit. The before and after flags say which sides must hold, and with
     * both false any occurrence is enough; e.g. replay  3 with after set skips two spaces, finds 3
     * and returns true.
     */
    private fun digitAround(l: String, word: String, before: Boolean = false, after: Boolean = false): Boolean {
        var i = l.indexOf(word)
        while (i >= 0) {
            var p = i - 1
            while (p >= 0 && l[p] == ' ') p--
            val b = p >= 0 && l[p] in '0'..'9'
            p = i + word.length
            while (p < l.length && l[p] == ' ') p++
            val a = p < l.length && l[p] in '0'..'9'
            if ((!before || b) && (!after || a)) return true
            i = l.indexOf(word, i + 1)
        }
        return false
    }

    /**
     * The RICK profile counts a pipe in the body as an event. Other profiles do so only when
     * pipeIsEvent is set, and they also ask EventStyles to parse the body with the profile's
     * versus setting.
     */
    private fun nameIsEvent(item: Item, profile: NamingProfile): Boolean {
        if (profile.kind == NamingProfile.Kind.RICK) {
            return item.body.contains('|') ||
                (mayBeEvent(item.full) && eventName.containsMatchIn(item.full))
        }
        if (profile.pipeIsEvent && item.body.contains('|')) return true
        if (mayBeEvent(item.full) && eventName.containsMatchIn(item.full)) return true
        return EventStyles.parse(item.body, profile.versus).event
    }

    /**
     * Whole-word search: the characters on either side must be missing or be neither letter nor
     * digit; e.g. EVENT is not found in LIVE EVENTS, but is found in PPV-EVENT 1.
     */
    private fun hasWord(upper: String, word: String): Boolean {
        var i = upper.indexOf(word)
        while (i >= 0) {
            val before = upper.getOrNull(i - 1)
            val after = upper.getOrNull(i + word.length)
            if ((before == null || !before.isLetterOrDigit())
                && (after == null || !after.isLetterOrDigit())) return true
            i = upper.indexOf(word, i + 1)
        }
        return false
    }

    /**
     * The substring test skips the regex for most keys.
     */
    private fun isSlot(spaced: String): Boolean {
        if (!("" in spaced || "overflow" in spaced || "extra" in spaced
                || "plus" in spaced)) return false
        // The padding gives the trailing extra/plus branch its final space and lets the word
        // boundaries work at the ends of the key.
        return slotKey.containsMatchIn(" $spaced ")
    }

    /**
     * The rules run in a fixed order, and a later step may read what an earlier one set: guide
     * shares, the kind change, fast keys, and then a first pass whose first matching rule wins.
     * Local city matching, genre and network passes and the numbered-family pass follow.
     */
    internal fun classify(
        channels: List<LiveChannel>,
        categories: Map<String, String>,
        countries: Collection<String>,
        profile: NamingProfile = NamingProfile.RICK,
        countryOf: Map<String, String> = Names.groupCountries(categories, channels, profile),
    ): Classified {
        // Profiles other than RICK get two extra rules: event words in a title promote the group
        // to EVENTS, and loop groups are sent to loops before any name check.
        val rick = profile.kind == NamingProfile.Kind.RICK
        val wanted = countries.toSet()
        val groups = LinkedHashMap<String, Group>()
        for ((id, name) in categories) {
            val country = countryOf[id].orEmpty()
            // Categories in other countries get no group, so their channels are dropped below.
            if (country !in wanted) continue
            val t = Names.groupTitle(name, profile).first
            val u = t.uppercase()
            var kind = groupKind(u)
            // Only GENRE groups are promoted, and only when an event group word appears as a whole
            // word in the upper-cased title.
            if (!rick && kind == Kind.GENRE
                && profile.eventGroupWords.any { hasWord(u, it) }) kind = Kind.EVENTS
            groups[id] = Group(id, name, country, u, kind, t)
        }
        // The number is a capacity hint only; the list grows as needed.
        val items = ArrayList<Item>(16000)
        for (ch in channels) {
            // Channels whose category has no wanted group are skipped.
            val g = groups[ch.categoryId] ?: continue
            val s = Names.strip(ch.name, profile)
            val item = Item(ch, g, s.brand, s.body, s.full)
            g.items.add(item)
            items.add(item)
        }
        for (g in groups.values) {
            // e.g. 3 of 20 items with a guide gives 0.15, which is not below the 0.15 limit used
            // for event groups.
            g.guideShare = if (g.items.isEmpty()) 0.0
                else g.items.count { it.ch.hasGuide }.toDouble() / g.items.size
        }

        // Service groups that mostly repeat genre channels are treated as lineups.
        val deep = HashMap<String, HashSet<String>>()
        // Collects the compact keys of all GENRE-group items per country; this is also the first
        // access to those lazy keys.
        for (g in groups.values) if (g.kind == Kind.GENRE) {
            val set = deep.getOrPut(g.country) { HashSet() }
            for (it in g.items) set.add(it.key.compact)
        }
        // SERVICE groups with the same country and title are judged together as one pool.
        for ((_, g) in groups.values.filter { it.kind == Kind.SERVICE }
            .groupBy { it.country to it.title }) {
            val allSvc = g.flatMap { it.items }
            if (allSvc.isEmpty()) continue
            val overlap = allSvc.count { it.key.compact in (deep[g[0].country] ?: emptySet()) }
            // At least a quarter of the pooled items must share a key with that country's genre
            // channels; e.g. 10 of 40 turns every group in the pool into LINEUP, while 9 of 40
            // leaves them as SERVICE.
            if (overlap >= allSvc.size * 0.25) for (x in g) x.kind = Kind.LINEUP
        }

        // Runs after the kind change and tests titles, not kinds, so a group just turned LINEUP
        // still adds its own keys here.
        val fastKeys = HashMap<String, HashSet<String>>()
        // Titles in FAST_GROUPS count, and so do titles that begin with one listed prefix.
        for (g in groups.values) if (g.title in FAST_GROUPS || g.title.startsWith("PEACOCK")) {
            val set = fastKeys.getOrPut(g.country) { HashSet() }
            for (it in g.items) set.add(it.key.compact)
        }

        // Items that no rule in this pass places go on to the local city match and the later
        // passes.
        val ambiguous = ArrayList<Item>()
        for (item in items) {
            val g = item.group
            // An item whose key would be empty goes to MORE_OTHER before any other test.
            if (keyIsEmpty(item.body, g.country)) { item.section = TvSection.MORE_OTHER; item.why = "empty"; continue }
            // EVENTS groups with less than 15% guide coverage send all their items to EVENT
            // without looking at names.
            if (g.kind == Kind.EVENTS && g.guideShare < 0.15) { item.section = TvSection.EVENT; item.why = "group"; continue }
            // For the RICK profile, loop groups fall through to the name test first, so an
            // event-looking name in a loop group becomes EVENT.
            if (!rick && g.kind == Kind.LOOPS) { item.section = TvSection.MORE_LOOP; item.why = "loop"; continue }
            if (nameIsEvent(item, profile)) { item.section = TvSection.EVENT; item.why = "name"; continue }
            // Event groups with more guide coverage still take items whose body has a digit or a
            // ppv word.
            if (g.kind == Kind.EVENTS && (g.guideShare < 0.15 || anyDigit.containsMatchIn(item.body) || ppvWord.containsMatchIn(item.body))) {
                item.section = TvSection.EVENT; item.why = "group"; continue
            }
            // Outside loop groups, a name needs 24 in it and a loopName match.
            if (g.kind == Kind.LOOPS || ("24" in item.full && loopName.containsMatchIn(item.full))) {
                item.section = TvSection.MORE_LOOP; item.why = "loop"; continue
            }
            // The substring test skips the regex for most names; the regex then requires radio as
            // a whole word.
            if (item.full.contains("radio", ignoreCase = true) && radioName.containsMatchIn(item.full)) {
                item.section = TvSection.MORE_OTHER; item.why = "radio"; continue
            }
            // A two-letter brand counts as foreign when it is not a home brand and differs from
            // the group's country; e.g. brand XY in a group of country US, when XY is not in
            // HOME_BRANDS.
            if (g.kind == Kind.FOREIGN
                || (item.brand != null && item.brand.length == 2
                    && item.brand !in HOME_BRANDS && item.brand != item.group.country)) { item.section = TvSection.MORE_OTHER; item.why = "foreign"; continue }
            // Event-group items that survive every event test go on, ranked one point lower than
            // other copies.
            if (g.kind == Kind.EVENTS) { item.source--; item.why = "rescued" }
            if (localsAllowed(item)) {
                val u = item.body.uppercase()
                // A direct station hit wins over a national-feed key.
                val hit = Locals.find(u)
                if (hit != null) { item.local = hit; item.section = TvSection.LOCAL; item.why = "local"; continue }
                if (item.key.spaced in Locals.nationalFeedKeys) { item.section = TvSection.NATIONAL_FEED; item.why = "national"; continue }
            }
            ambiguous.add(item)
        }

        /* Second local pass: match the remaining names against the
           cities already seen on local hits. */
        val citiesInPlay = HashSet<String>()
        // Only cities found by direct hits in the first pass are used for the second match.
        for (item in items) item.local?.city?.let(citiesInPlay::add)
        val cityMatcher = Locals.CityMatcher(citiesInPlay)
        val unresolved = ArrayList<Item>()
        for (item in ambiguous) {
            // The same gate as the first pass, so service groups and brands never become local
            // stations.
            val hit = if (localsAllowed(item))
                cityMatcher.find(item.body.uppercase())
            else null
            if (hit != null) {
                item.local = hit; item.section = TvSection.LOCAL; item.why = "local city"
            } else unresolved.add(item)
        }
        // GENRE items are placed here; other kinds stay null until genreKeys is built.
        for (item in unresolved) {
            val g = item.group
            if (g.kind == Kind.GENRE) {
                if (isSlot(item.key.spaced)) { item.section = TvSection.EVENT; item.why = "slot" }
                else item.section = TvSection.NETWORK
            }
        }

        // Keys of network channels per country; network-named groups drop a leading group name when it matches.
        val genreKeys = HashMap<String, HashSet<String>>()
        // Built first from groups not named after a network, so network-named groups can be
        // compared with it below.
        for (it in unresolved) if (it.section == TvSection.NETWORK && !it.group.networkNamed)
            genreKeys.getOrPut(it.group.country) { HashSet() }.add(it.key.compact)
        // For a network-named group, a key whose first word is the group title is shortened when
        // the rest is already a genre key; e.g. group ONE with key one drama becomes drama when
        // drama is known. The cached key is changed in place, so every later use sees the shorter
        // key.
        for (it in unresolved) {
            if (it.section != TvSection.NETWORK || !it.group.networkNamed) continue
            val w = it.key.spaced.split(*charArrayOf())
            if (w.size > 1 && w[0] == it.group.title.lowercase()) {
                val spaced = w.drop(1).joinToString(" ")
                val keyed = compact(spaced)
                if (keyed in (genreKeys[it.group.country] ?: emptySet())) {
                    it.key.spaced = spaced; it.key.compact = keyed
                }
            }
            // Every network-named key is added as well, so later copies in other network-named
            // groups can match it.
            genreKeys.getOrPut(it.group.country) { HashSet() }.add(it.key.compact)
        }

        // Counts the distinct regions each broadcaster key has, per country, under a country:key
        // string.
        val broadcasterRegions = HashMap<String, HashSet<String>>()
        for (it in unresolved) {
            val region = it.key.region ?: continue
            if (it.group.kind == Kind.BROADCASTER)
                broadcasterRegions.getOrPut("${it.group.country}:${it.key.compact}") { HashSet() }.add(region)
        }

        // Only items still without a section reach the branches below; by this point that leaves
        // service, broadcaster, lineup and surviving event-group items.
        for (item in unresolved) {
            if (item.section != null) continue
            val g = item.group
            val key = item.key.compact
            val inGenres = key in (genreKeys[g.country] ?: emptySet())
            when (g.kind) {
                Kind.SERVICE -> {
                    // A service copy of a genre channel joins that network entry with the largest
                    // penalty, -4, so the genre copy ranks ahead of it.
                    if (inGenres) { item.section = TvSection.NETWORK; item.source = -4; item.why = "service copy" }
                    else item.section = TvSection.MORE_SERVICE
                }
                else -> when {
                    isSlot(item.key.spaced) -> { item.section = TvSection.EVENT; item.why = "slot" }
                    g.kind == Kind.BROADCASTER -> {
                        // A broadcaster channel counts as a network when it repeats a genre key or
                        // is seen in at least two regions of the same country.
                        if (inGenres || (broadcasterRegions["${g.country}:$key"]?.size ?: 0) >= 2) {
                            item.section = TvSection.NETWORK; item.source = -1; item.why = "broadcaster"
                        } else item.section = TvSection.MORE_SERVICE
                    }
                    // Lineup rules apply in order: genre copy, then fast-service copy, then any
                    // keyword genre, and otherwise service.
                    g.kind == Kind.LINEUP -> when {
                        inGenres -> { item.section = TvSection.NETWORK; item.source = -1; item.why = "lineup copy" }
                        key in (fastKeys[g.country] ?: emptySet()) -> {
                            item.section = TvSection.MORE_SERVICE; item.why = "fast"
                        }
                        keywordGenre(item.key.spaced) != null -> {
                            item.section = TvSection.NETWORK; item.source = -1; item.why = "lineup keyword"
                        }
                        else -> { item.section = TvSection.MORE_SERVICE; item.why = "lineup other" }
                    }
                    else -> item.section = TvSection.NETWORK
                }
            }
        }

        // Numbered families of five or more guideless channels are events or loops, not networks.
        for ((_, unrouted) in items.filter { it.section == TvSection.NETWORK }.groupBy { it.group.country }) {
            // Items in one entry share a compact key, so the first item's spaced key stands for
            // all of them.
            val variantsOf = unrouted.groupBy { it.key.compact }
            // Maps each family base to the distinct numbers seen after it; e.g. match 1 to match 5
            // gives base match with five numbers.
            val spaceByCompact = HashMap<String, HashSet<String>>()
            for ((_, cvars) in variantsOf) {
                val (base, variant) = familyMember(cvars[0].key.spaced) ?: continue
                spaceByCompact.getOrPut(base) { HashSet() }.add(variant)
            }
            for ((_, cvars) in variantsOf) {
                val (base, _) = familyMember(cvars[0].key.spaced) ?: continue
                // Checked per variant: a numbered variant with any guide copy stays NETWORK even
                // when its siblings move.
                if ((spaceByCompact[base]?.size ?: 0) >= 5 && cvars.none { it.ch.hasGuide }) {
                    // A sports-keyword base such as sports 1 to sports 6 becomes EVENT; any other
                    // base becomes MORE_LOOP.
                    val section = if (keywordGenre(base) == Genre.SPORTS) TvSection.EVENT else TvSection.MORE_LOOP
                    for (c in cvars) { c.section = section; c.why = "family" }
                }
            }
        }
        return Classified(items, groups.values.toList())
    }

    /**
     * Local matching needs the group's country to equal one fixed value, a brand outside
     * SERVICE_BRANDS and a group that is not SERVICE.
     */
    private fun localsAllowed(item: Item) =
        item.group.country == "" && item.brand !in SERVICE_BRANDS
            && item.group.kind != Kind.SERVICE

    /** Preference score of one copy of a channel; higher sorts first. */
    internal fun rank(v: Item, hints: Hints): Int {
        // Starts from Quality.score on the normalized name and group, then adds bonuses and
        // penalties; e.g. a copy in a preferred region with source -1 and a guide scores quality +
        // 2 - 1 + 1.
        val n = v.norm
        var s = Quality.score(n, v.group.catNorm)
        if ("" in n || "" in n || "" in n) s += 1
        // Hevc is penalised whether the word appears in the channel name or in the group name.
        if (" hevc " in n || " hevc " in v.group.catNorm) s -= 2
        if ("" in n) s -= 4
        // Regional copies gain 2 when the hints list their region and lose 1 otherwise.
        v.key.region?.let { s += if (it in hints.regions) 2 else -1 }
        // West feeds gain 2 when the hints prefer west and lose 2 otherwise.
        if (v.key.west) s += if (hints.preferWest) 2 else -2
        if (v.key.plus1) s -= 3
        s += v.source
        if (v.ch.hasGuide) s += 1
        return s
    }

    /**
     * Names not in NETWORK_ORDER get its size, so they sort after every listed network.
     */
    private fun networkOrder(n: String) =
        NETWORK_ORDER.indexOf(n).let { if (it < 0) NETWORK_ORDER.size else it }

    /**
     * Ties are broken by channel id, so the order does not depend on input order; rank is
     * recomputed at each comparison.
     */
    private fun ordered(vs: List<Item>, hints: Hints): List<Item> =
        vs.sortedWith(compareByDescending<Item> { rank(it, hints) }.thenBy { it.ch.id })

    private fun displayName(item: Item): String {
        val body = if ('(' in item.body || '[' in item.body)
            item.body.replace(displayDrop, " ") else item.body
        var w = body.split(*charArrayOf()).filter { it.isNotEmpty() }
        // The first word is always kept, while later quality words are dropped.
        if (w.size > 1) {
            w = w.take(1) + w.drop(1).filter { it.uppercase() !in QUALITY_UPPER }
        }
        if (item.group.country == "") {
            w = w.filter { it.uppercase() != "" && Text.norm(it).trim() !in AU_REGIONS
                && it.uppercase() != "GOLD-COAST" }
            w = w.filterNot { it.startsWith("(") && it.endsWith(")") }
        }
        // Trailing feed words are removed one at a time unless the word before them is in
        // KEEP_FEED_AFTER, and one word always remains; e.g. Drama East gives Drama.
        while (w.size > 1 && w.last().uppercase() in FEED_WORDS_UPPER) {
            if (w[w.size - 2].lowercase() in KEEP_FEED_AFTER) break
            w = w.dropLast(1)
        }
        // Falls back to the full name if nothing printable remains.
        return w.joinToString(" ").ifBlank { item.full }
    }

    private fun entryName(vs: List<Item>): String {
        // Prefers an unpenalized genre copy that is neither regional nor plus-one, then any such
        // copy, then the top-ranked copy; vs must not be empty.
        val base = vs.firstOrNull { it.source == 0 && it.key.region == null && !it.key.plus1
            && it.group.kind == Kind.GENRE }
            ?: vs.firstOrNull { it.key.region == null && !it.key.plus1 }
            ?: vs[0]
        return displayName(base)
    }

    /**
     * The first copy's key keywords decide first, then the first copy whose group title has a
     * genre, and ENTERTAINMENT otherwise.
     */
    private fun entryGenre(vs: List<Item>): Genre =
        keywordGenre(vs[0].key.spaced)
            ?: vs.mapNotNull { it.group.genre }.firstOrNull()
            ?: Genre.ENTERTAINMENT

    /**
     * logoOwners defaults to an empty map, so callers that skip it get no owner data in pickLogos.
     */
    internal fun assemble(
        c: Classified,
        countries: List<String>,
        hints: Hints,
        logoOwners: (Set<String>) -> Map<String, Logos.Owner> = { emptyMap() },
    ): Lineup {
        // Maps each channel id to the entry holding it; assembleEntry fills it through the factory
        // built below.
        val channels = HashMap<Long, TvChannel>()
        val networks = LinkedHashMap<String, List<TvChannel>>()
        val natives = ArrayList<Pair<TvChannel, List<Item>>>()
        val entry = EntryFactory(channels, natives)
        // Every requested country gets a list, which is empty when it has no network items.
        for (country in countries) {
            val list = c.items.filter { it.section == TvSection.NETWORK && it.group.country == country }
            // One entry per compact key, with id country:key and copies in rank order; entries are
            // sorted by NETWORK_ORDER position and then by name.
            val made = list
                .groupBy { it.key.compact }
                .map { (key, vs) -> val o = ordered(vs, hints); entry("$country:$key", country, entryName(o), TvSection.NETWORK, entryGenre(o), o, null, null, emptyList()) }
                .sortedWith(compareBy<TvChannel> { networkOrder(it.name) }.thenBy { it.name })
            networks[country] = made
        }
        // Grouped by country and spaced key, so each national feed becomes its own entry ordered
        // by its affiliate's network position.
        val nationalFeeds = c.items.filter { it.section == TvSection.NATIONAL_FEED }
            .groupBy { it.group.country to it.key.spaced }
            .map { (ck, vs) ->
                val o = ordered(vs, hints)
                val affiliate = ck.second.uppercase().let { if (it == "") "" else it }
                entry("${ck.first}:national:${ck.second}", ck.first, entryName(o), TvSection.NATIONAL_FEED, null, o, affiliate, null, emptyList())
            }
            .sortedWith(compareBy<TvChannel> { networkOrder(it.affiliate ?: "") }.thenBy { it.name })

        val (locals, markets) = stations(c.items.filter { it.section == TvSection.LOCAL }, hints, entry)
        // One leftover group per category that has MORE_* items. Its section is the most common
        // one among them, and on a tie the constant declared first in TvSection wins.
        val more = c.groups.mapNotNull { g ->
            val vs = g.items.filter { it.section == TvSection.MORE_SERVICE || it.section == TvSection.MORE_LOOP || it.section == TvSection.MORE_OTHER }
            if (vs.isEmpty()) null
            else MoreGroup(
                g.id, g.country, g.display,
                vs.groupingBy { it.section!! }.eachCount().entries
                    .maxWith(compareBy<Map.Entry<TvSection, Int>> { it.value }.thenByDescending { it.key }).key,
                vs.map { it.ch },
            )
        }.sortedWith(compareBy<MoreGroup> { countries.indexOf(it.country) }.thenBy { it.title })
        // Counts per country cover every item, whatever its section.
        val sourceCounts = c.items.groupBy { it.group.country }.mapValues { (_, vs) -> SectionOrOtherGrouping(vs).eachCount() }
        // Runs after all entries exist, because it sets a logo on every entry recorded in natives.
        pickLogos(natives, c.groups, logoOwners)
        return Lineup(networks, locals, nationalFeeds, markets, more, channels, sourceCounts)
    }

    /** One lineup channel from its copies, registered in [entryOf] and [made]. */
    internal fun assembleEntry(
        entryOf: HashMap<Long, TvChannel>,
        made: ArrayList<Pair<TvChannel, List<Item>>>,
        id: String, country: String, name: String, section: TvSection, genre: Genre?, vs: List<Item>,
        affiliate: String?, callSign: String?, markets: List<String>,
    ): TvChannel {
        // The guide id comes from the first copy with a guide in the given order, which for ranked
        // lists is the best-ranked such copy.
        val e = TvChannel(id, country, name, section, genre, vs.map { it.ch },
            vs.firstOrNull { it.ch.hasGuide }?.ch?.id, affiliate, callSign, markets)
        // A channel id already mapped is overwritten, so the last entry made for a channel wins.
        for (it in vs) entryOf[it.ch.id] = e
        // Kept with its copies so pickLogos can choose among their icons later.
        made.add(e to vs)
        return e
    }

    /** Logo precedence tier of a group's copies; lower is preferred. */
    private fun logoTier(g: Group): Int = when (g.kind) {
        // Genre copies are preferred most; lineup, broadcaster and event copies come next, then
        // service, then loops and foreign.
        Kind.GENRE -> 0
        Kind.SERVICE -> 2
        Kind.LINEUP, Kind.BROADCASTER, Kind.EVENTS -> 1
        Kind.LOOPS, Kind.FOREIGN -> 3
    }

    private fun pickLogos(
        made: List<Pair<TvChannel, List<Item>>>,
        groups: List<Group>,
        owners: (Set<String>) -> Map<String, Logos.Owner>,
    ) {
        // Blankets are computed separately for genre/event groups and for all other groups.
        val (genreGroups, lineupGroups) = groups.partition { logoTier(it) == 0 || it.kind == Kind.EVENTS }
        val genreBlankets = Logos.blankets(genreGroups.map { it.items.map { i -> i.ch.icon } })
        val lineupBlankets = Logos.blankets(lineupGroups.map { it.items.map { i -> i.ch.icon } })
        /* For network-named groups: the first icon of the dominant logo
           base, when that base is a genre blanket and not a lineup one. */
        val sourceGroup = HashMap<String, String>()
        // A network-named group provides an icon only when its most frequent non-blank base is a
        // genre blanket and not a lineup blanket; putIfAbsent keeps the first group for each
        // country and title.
        for (g in groups) if (g.networkNamed) {
            val urls = g.items.mapNotNull { it.ch.icon?.takeIf(String::isNotBlank) }
            val top = urls.groupBy(Logos::base).maxByOrNull { (_, us) -> us.size }
                ?: continue
            if (top.key !in genreBlankets || top.key in lineupBlankets) continue
            sourceGroup.putIfAbsent("${g.country}\t${g.title}", top.value.first())
        }
        // Only local and national entries pass their affiliate, which the lookup at pick time
        // compares with network-named group titles.
        val entries = made.map { (entry, items) ->
            val natural = entry.section == TvSection.LOCAL
                || entry.section == TvSection.NATIONAL_FEED
            Logos.Entry(
                entry.country, entry.name,
                items.mapTo(HashSet()) { it.key.compact },
                affiliate = if (natural) entry.affiliate else null,
                copies = items.map { Logos.Copy(it.ch.icon ?: "", logoTier(it.group)) },
                isNational = entry.section == TvSection.NATIONAL_FEED,
            )
        }
        val pinned = Logos.pick(entries, genreBlankets, lineupBlankets, { country, affiliate -> sourceGroup["$country\t$affiliate"] }, owners)
        // Logos.pick returns one logo per entry, in the same order as made.
        made.forEachIndexed { i, (entry, _) -> entry.logo = pinned[i] }
    }

    private fun stations(
        items: List<Item>,
        hints: Hints,
        entry: (String, String, String, TvSection, Genre?, List<Item>, String?, String?, List<String>) -> TvChannel,
    ): Pair<List<TvChannel>, List<Market>> {
        // Counts, per call sign, how often each network is reported by its items.
        val callNets = HashMap<String, HashMap<String?, Int>>()
        for (it in items) {
            // Every LOCAL item had local set when its section was chosen, so the non-null
            // assertions hold here.
            val call = it.local!!.callSign ?: continue
            callNets.getOrPut(call) { HashMap() }
                .merge(it.local!!.network, 1, Int::plus)
        }
        // Most frequent non-null network for a call sign, with ties going to the alphabetically
        // first; e.g. A and B seen three times each gives A.
        fun networkOf(call: String) = callNets[call].orEmpty()
            .filterKeys { it != null }
            .entries.sortedWith(compareByDescending<Map.Entry<String?, Int>> { it.value }.thenBy { it.key })
            .firstOrNull()?.key
        val key = HashMap<Item, String>()
        val cities = HashMap<Pair<String?, String?>, HashSet<String>>()
        // Items with a call sign are keyed by it, and their city and network are indexed so that
        // items lacking a call sign can join them.
        for (it in items) {
            val call = it.local!!.callSign ?: continue
            key[it] = "US:local:$call"
            if (it.local!!.city != null)
                cities.getOrPut(it.local!!.city to (it.local!!.network ?: networkOf(call)))
                    { HashSet() }.add("US:local:$call")
        }
        // Items without a call sign join their city's single station, or get a key of their own.
        for (it in items) if (it !in key) {
            // Joins only when exactly one station key exists for that city and network; otherwise
            // a placeholder key built from network and city is used.
            val unique = cities[it.local!!.city to it.local!!.network].orEmpty().singleOrNull()
            key[it] = unique
                ?: "US:local:${it.local!!.network ?: "?"}:${it.local!!.city ?: "?"}"
        }
        val stations = items.groupBy { key.getValue(it) }
        /* One Seen per station and city, with the city's most common state. */
        val seen = ArrayList<Locals.Seen>()
        val meta = HashMap<String, Pair<String?, List<String>>>() // key -> network, markets by count
        // A station's network comes from its call sign when it has one, or else from the most
        // common network among its items.
        for ((key, vs) in stations) {
            val call = vs.firstNotNullOfOrNull { it.local!!.callSign }
            val network = call?.let(::networkOf)
                ?: vs.mapNotNull { it.local!!.network }.groupingBy { it }
                    .eachCount().entries.maxByOrNull { it.value }?.key
            // Markets are ordered by how many items name them, then alphabetically.
            val markets = vs.mapNotNull { it.local!!.city }.groupingBy { it }
                .eachCount().entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
                .map { it.key }
            meta[key] = network to markets
            // One Seen record per station and market, with that market's most common state, ties
            // alphabetical, or null if none is given.
            for (m in markets) {
                val state = vs.filter { it.local!!.city == m }.mapNotNull { it.local!!.state }
                    .groupingBy { it }.eachCount().entries
                    .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
                    .firstOrNull()?.key
                seen.add(Locals.Seen(key, network, m, state))
            }
        }
        // marketKeys must hold a name for every station and city pair recorded in seen, since
        // getValue below throws otherwise.
        val names = Locals.marketKeys(seen)
        val built = stations.map { (key, vs) ->
            val o = ordered(vs, hints)
            val (network, markets) = meta.getValue(key)
            val call = o.firstNotNullOfOrNull { it.local!!.callSign }
            val callSign = call?.substringBefore("")
            // The most common channel number among the copies, or null if none has one.
            val number = o.mapNotNull { it.local!!.number }.groupingBy { it }.eachCount().entries.maxByOrNull { it.value }?.key
            val ms = markets.map { names.getValue(key to it) }.distinct()
            val name = listOfNotNull(network?.let(::networkLabel), number).joinToString(" ")
            val display = when {
                callSign != null && name.isNotEmpty() -> name + "" + callSign
                callSign != null -> callSign
                else -> listOfNotNull(name.ifEmpty { null }, ms.firstOrNull()?.let(Locals::displayName)).joinToString("")
            }
            // Stations with an affiliate sort first, then by affiliate and name.
            entry(key, "", display, TvSection.LOCAL, null, o, network, callSign, ms)
        }.sortedWith(compareBy<TvChannel> { it.affiliate == null }.thenBy { it.affiliate ?: "" }.thenBy { it.name })
        // Inverts station markets into markets. Each market counts its stations, lists their
        // distinct affiliates in network order, and markets are sorted by station count and then
        // name.
        val markets = built.flatMap { s -> s.markets.map { it to s } }.groupBy({ it.first }, { it.second })
            .map { (market, stations) ->
                Market(market, Locals.displayName(market), stations.size,
                    stations.mapNotNull { it.affiliate }.distinct().sortedBy { networkOrder(it) }.map { networkLabel(it) ?: it })
            }.sortedWith(compareByDescending<Market> { it.stations }.thenBy { it.name })
        return built to markets
    }

    /**
     * Gives display casing for a few network codes; any other value, including null, passes
     * through unchanged.
     */
    private fun networkLabel(net: String?): String? = when (net) {
        "UNIVISION" -> "Univision"
        "UNIMAS" -> ""
        "NEWS 12" -> "News 12"
        "SPECTRUM NEWS" -> "Spectrum News"
        "TELEMUNDO" -> "Telemundo"
        "MNT" -> "MyNet"
        else -> net
    }
}
