/*
 * Finds US local stations by matching regexes for networks, call signs, channel numbers and market
 * cities in a name with dots removed. find is the first pass, accepting a call sign, or a network
 * plus a known city. CityMatcher is a second pass over cities already seen, accepting a network or
 * any one- or two-digit number. marketKeys turns sightings into market keys, filling a missing
 * state from the one most seen or from the city table.
 */
package com.taldeno.gameday.lineup

/**
 * Recognises US local stations in uppercased channel names: call sign, network, channel number,
 * city and state; and names the markets they air in. Market keys read "CITY, ST".
 */
object Locals {
    class Hit(val city: String?, val callSign: String?, val network: String?, val state: String?, val number: String?)

    /** A station [key] seen airing in the city [market]. */
    class Seen(val key: String, val network: String?, val market: String, val state: String?)

    /**
     * Group 1 is the network and group 2 an optional number right after it: "NBC 4" gives NBC and
     * 4.
     */
    private val NETWORK = Regex("""\b(SPECTRUM NEWS|NEWS 12|TELEMUNDO|UNIVISION|UNIMAS|MYNETWORK|MNT|ABC|CBS|NBC|FOX|CW|PBS|ION)\b(?: ?(\d{1,2})\b)?""")
    /**
     * Call signs start with K or W, have three or four letters and may carry a suffix such as -TV,
     * as in "WNBC-DT".
     */
    private val CALL = Regex("""\b([KW][A-Z]{2,3}(?:-(?:TV|DT|LD|CD|CA))?)\b""")
    private val NUMBER = Regex("""\b\d{1,2}\b""")

    /** Words shaped like call signs. */
    private val NOT_CALLS = setOf(
        "WAR", "WAY", "WEB", "WHO", "WHY", "WIN", "WOW", "KID", "KEY", "KIDS", "KING", "KISS", "KICK", "KEEP",
        "WEST", "WIDE", "WILD", "WIRE", "WISE", "WITH", "WOLF", "WORD", "WORK", "WEEK", "WINE", "WALL", "WAVE",
        "WOOD", "WHAT", "WHEN", "WELL", "WANT", "WALK", "WILL", "WEAR", "WARS", "WEEKLY",
    )

    private val STATES = (
        "AL AK AZ AR CA CO CT DE FL GA HI ID IL IN IA KS KY LA ME MD MA MI MN MS MO MT NE NV NH NJ NM NY NC ND " +
            "OH OK OR PA RI SC SD TN TX UT VT VA WA WV WI WY DC"
        ).split(' ').toSet()

    /** Market cities and their usual state. */
    private val CITIES: Map<String, String> = mapOf(
        "NEW YORK" to "NY", "LOS ANGELES" to "CA", "CHICAGO" to "IL", "PHILADELPHIA" to "PA", "DALLAS" to "TX",
        "FORT WORTH" to "TX", "SAN FRANCISCO" to "CA", "OAKLAND" to "CA", "SAN JOSE" to "CA", "ATLANTA" to "GA",
        "HOUSTON" to "TX", "WASHINGTON" to "DC", "BOSTON" to "MA", "PHOENIX" to "AZ", "SEATTLE" to "WA",
        "TAMPA" to "FL", "MINNEAPOLIS" to "MN", "DETROIT" to "MI", "DENVER" to "CO", "ORLANDO" to "FL",
        "MIAMI" to "FL", "CLEVELAND" to "OH", "SACRAMENTO" to "CA", "CHARLOTTE" to "NC", "PORTLAND" to "OR",
        "RALEIGH" to "NC", "ST LOUIS" to "MO", "INDIANAPOLIS" to "IN", "PITTSBURGH" to "PA", "NASHVILLE" to "TN",
        "BALTIMORE" to "MD", "SAN DIEGO" to "CA", "SALT LAKE CITY" to "UT", "SAN ANTONIO" to "TX", "HARTFORD" to "CT",
        "KANSAS CITY" to "MO", "COLUMBUS" to "OH", "MILWAUKEE" to "WI", "CINCINNATI" to "OH", "LAS VEGAS" to "NV",
        "AUSTIN" to "TX", "NEW ORLEANS" to "LA", "MEMPHIS" to "TN", "BUFFALO" to "NY", "LOUISVILLE" to "KY",
        "RICHMOND" to "VA", "OKLAHOMA CITY" to "OK", "BIRMINGHAM" to "AL", "ALBUQUERQUE" to "NM", "HONOLULU" to "HI",
        "JACKSONVILLE" to "FL", "ALBANY" to "NY", "TUCSON" to "AZ", "OMAHA" to "NE", "DES MOINES" to "IA",
        "NORFOLK" to "VA", "ROCHESTER" to "NY", "SYRACUSE" to "NY", "FRESNO" to "CA", "TULSA" to "OK",
        "LITTLE ROCK" to "AR", "WICHITA" to "KS", "SPOKANE" to "WA", "BOISE" to "ID", "ANCHORAGE" to "AK",
    )
    private val CITY = cityRegex(CITIES.keys)

    /** Keys ([ChannelKeys.Key.spaced]) of the networks' national feeds. */
    val nationalFeedKeys: Set<String> = setOf("abc", "cbs", "nbc", "fox", "cw", "pbs")

    /** A local station: a call sign, or a network together with a market city. */
    fun find(upperName: String): Hit? {
        val name = upperName.replace(".", "")
        // Takes the first call-shaped word whose part before any dash is not a common word, so
        // "WILD" is passed over.
        val call = CALL.findAll(name).map { it.groupValues[1] }.firstOrNull { it.substringBefore('-') !in NOT_CALLS }
        val net = NETWORK.find(name)
        val city = CITY?.find(name)?.value
        // A network alone or a city alone is not enough, but a call sign alone is.
        if (call == null && (net == null || city == null)) return null
        return hit(name, city, call, net)
    }

    /** Second pass: a city already seen on a local hit, with a network or a channel number. */
    class CityMatcher(cities: Set<String>) {
        private val re = cityRegex(cities)

        fun find(upperName: String): Hit? {
            val name = upperName.replace(".", "")
            val city = re?.find(name)?.value ?: return null
            val net = NETWORK.find(name)
            if (net == null && !NUMBER.containsMatchIn(name)) return null
            return hit(name, city, null, net)
        }
    }

    private fun cityRegex(cities: Collection<String>): Regex? =
        if (cities.isEmpty()) null
        else Regex("""\b(""" + cities.sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) } + """)\b""")

    /**
     * MYNETWORK is reported as MNT. The number is the one right after the network; failing that,
     * and only when a call sign was found, it is the first one- or two-digit number in the name.
     */
    private fun hit(name: String, city: String?, call: String?, net: MatchResult?) = Hit(
        city, call,
        net?.groupValues?.get(1)?.let { if (it == "MYNETWORK") "MNT" else it },
        city?.let { stateAfter(name, it) },
        net?.groupValues?.get(2)?.ifEmpty { null } ?: call?.let { NUMBER.find(name)?.value },
    )

    /** A state code right after the city: "PORTLAND ME", "PORTLAND, OR", "PORTLAND (OR)". */
    private fun stateAfter(name: String, city: String): String? {
        // E.g. "PORTLAND, OR KPTV" leaves "OR KPTV" and gives OR, while "PORTLAND ORE" gives null
        // because the third character is a letter.
        val rest = name.substringAfter(city).trimStart(' ', ',', '(')
        return rest.take(2).takeIf { it in STATES && (rest.length == 2 || !rest[2].isLetter()) }
    }

    /** (station key, city) → market key; a city without a state of its own takes the one seen most with it. */
    fun marketKeys(seen: List<Seen>): Map<Pair<String, String>, String> {
        // Only sightings that carry a state vote here; a market with no such sighting gets no
        // entry.
        val usual = seen.filter { it.state != null }.groupBy { it.market }
            .mapValues { (_, ss) -> NameGroupingB(ss.map { it.state!! }).eachCount().entries.minWith(EntryKeyTieBreakerSecond(CountEntryDescendingSecond())).key }
        // State precedence is the sighting's own, then the market's usual, then the city table, so
        // "DENVER" with no state seen becomes "DENVER, CO". With none at all the key is the bare
        // city. A station seen twice in one market keeps the last sighting's key.
        return seen.associate { s ->
            val state = s.state ?: usual[s.market] ?: CITIES[s.market]
            (s.key to s.market) to if (state == null) s.market else "${s.market}, $state"
        }
    }

    /** "NEW YORK, NY" → "New York, NY". */
    fun displayName(market: String): String {
        val city = market.substringBefore(", ")
        val pretty = city.lowercase().split(' ').joinToString(" ") { it.replaceFirstChar(Char::uppercaseChar) }
        // The ", ST" tail is kept as it is, and a key without ", " is title-cased whole.
        return pretty + market.substring(city.length)
    }
}
