/*
 * Maps a league and team to extra alias strings, using per-league tables keyed by lowercase
 * phrases. forTeam normalizes the team's three names, keeps every table entry whose key occurs
 * inside any of those names, and returns the aliases of all matching entries in table order. The
 * english, european and nations tables are each shared by more than one league, and UCL merges
 * english with european.
 */
package com.taldeno.gameday.match

/**
 * Small hand-maintained nicknames/short-forms per league, so the matcher can
 * link a broadcast like "Man United v Bournemouth" to the right team.
 */
object Aliases {

    // Nicknames shared by a league's competitions.
    private val english = mapOf(
        "manchester united" to listOf("Man United", "Man Utd"),
        "manchester city" to listOf("Man City"),
        "tottenham hotspur" to listOf("Spurs"),
        "wolverhampton wanderers" to listOf("Wolves"),
        "nottingham forest" to listOf("Nottm Forest", "Forest"),
        "brighton and hove albion" to listOf("Brighton"),
    )
    /**
     * Shared by LALIGA, SERIEA, BUNDESLIGA and UCL, so an entry added here shows up for all four
     * leagues.
     */
    private val european = mapOf(
        "atletico madrid" to listOf("Atletico de Madrid", "Atleti"),
        "bayern munich" to listOf("Bayern Munchen", "Bayern"),
        "internazionale" to listOf("Inter"),
        "ac milan" to listOf("Milan"),
        "paris saint germain" to listOf("PSG", "Paris SG"),
        "borussia dortmund" to listOf("Dortmund", "BVB"),
        "bayer leverkusen" to listOf("Leverkusen"),
        "rb leipzig" to listOf("Leipzig"),
        "eintracht frankfurt" to listOf("Frankfurt"),
        "borussia monchengladbach" to listOf("Gladbach", "Monchengladbach"),
        "vfb stuttgart" to listOf("Stuttgart"),
        "barcelona" to listOf("Barca"),
        "athletic club" to listOf("Athletic Bilbao", "Bilbao"),
        "real betis" to listOf("Betis"),
        "celta vigo" to listOf("Celta"),
        "juventus" to listOf("Juve"),
        "as roma" to listOf("Roma"),
        "hellas verona" to listOf("Verona"),
        "sporting cp" to listOf("Sporting", "Sporting Lisbon"),
        "psv eindhoven" to listOf("PSV"),
        "slavia prague" to listOf("Slavia Praha", "Slavia"),
        "viktoria plzen" to listOf("Plzen"),
        "union st gilloise" to listOf("Union SG", "Union Saint Gilloise"),
        "red bull salzburg" to listOf("Salzburg"),
        "fc copenhagen" to listOf("Copenhagen", "Kobenhavn"),
    )
    /**
     * Shared by RUGBY_TESTS and RUGBY_CHAMPIONSHIP.
     */
    private val nations = mapOf(
        "new zealand" to listOf("All Blacks"),
        "australia" to listOf("Wallabies"),
        "south africa" to listOf("Springboks"),
        "argentina" to listOf("Pumas", "Los Pumas"),
    )

    /**
     * Returns an empty list for a league with no table, and for a team whose names contain none of
     * that league's keys.
     */
    fun forTeam(league: League, t: Team): List<String> {
        val defs = byLeague[league] ?: return emptyList()
        // Matching is by substring, so a key counts when it appears anywhere in a normalized name;
        // e.g. in EPL a display name normalizing to "manchester united fc" still picks up "Man
        // United" and "Man Utd".
        val names = listOf(t.display, t.location, t.short).map { Text.norm(it).trim() }
        // Map.filter keeps the insertion order of mapOf, so aliases come out in declaration order,
        // and one team can hit several keys; e.g. in MLS a display of "los angeles fc" with a
        // short name of "lafc" yields "Los Angeles FC" and then "LAFC".
        return defs.filter { (key, _) -> names.any { name -> key in name } }.values.flatten()
    }

    /**
     * Object properties initialize from top to bottom, so this map must stay below english,
     * european and nations, or it would read them before they are set. In UCL's english +
     * european, a key present in both tables would take the european list. The PREM_RUGBY and URC
     * tables map each lowercased club name to a list holding its original spelling, e.g. "bristol"
     * to ["Bristol"]; URC then adds scarlets and benetton with their extra forms.
     */
    private val byLeague: Map<League, Map<String, List<String>>> = mapOf(
        League.AFL to mapOf(
            "greater western sydney" to listOf("GWS"),
            "brisbane" to listOf("Brisbane Lions"),
        ),
        League.NRL to mapOf(
            "south sydney" to listOf("Rabbitohs", "Robbitohs", "Souths"),
        ),
        League.EPL to english,
        League.UCL to english + european,
        League.LALIGA to european,
        League.SERIEA to european,
        League.BUNDESLIGA to european,
        League.ALEAGUE to mapOf(
            "western sydney wanderers" to listOf("Western Sydney", "Wanderers", "WSW"),
            "melbourne victory" to listOf("Victory"),
            "wellington phoenix" to listOf("Wellington", "Phoenix"),
            "newcastle jets" to listOf("Jets"),
            "central coast mariners" to listOf("Central Coast", "Mariners"),
            "brisbane roar" to listOf("Roar"),
            "perth glory" to listOf("Glory"),
            "adelaide united" to listOf("Adelaide"),
            "western united" to listOf("Western Utd"),
            "auckland fc" to listOf("Auckland"),
        ),
        League.MLS to mapOf(
            "inter miami" to listOf("Miami"),
            "lafc" to listOf("Los Angeles FC"),
            "los angeles fc" to listOf("LAFC"),
            "la galaxy" to listOf("Galaxy"),
            "new york red bulls" to listOf("NY Red Bulls", "Red Bulls"),
            "new york city fc" to listOf("NYCFC", "NYC FC"),
            "st louis city" to listOf("St Louis"),
            "sporting kansas city" to listOf("Sporting KC"),
            "real salt lake" to listOf("RSL", "Salt Lake"),
            "cf montreal" to listOf("Montreal"),
            "d c united" to listOf("DC United"),
            "new england revolution" to listOf("New England", "Revolution"),
            "seattle sounders" to listOf("Sounders"),
            "portland timbers" to listOf("Timbers"),
            "houston dynamo" to listOf("Dynamo"),
        ),
        League.RUGBY_TESTS to nations,
        League.RUGBY_CHAMPIONSHIP to nations,
        League.SUPER_RUGBY to mapOf(
            "queensland reds" to listOf("Reds"),
            "waratahs" to listOf("Waratahs", "NSW Waratahs"),
            "western force" to listOf("Force"),
            "fijian drua" to listOf("Drua", "Fiji Drua"),
        ),
        // Club names are already short; each one maps to itself.
        League.PREM_RUGBY to listOf("Bristol", "Northampton", "Leicester", "Gloucester", "Bath",
            "Exeter", "Sale", "Newcastle").associate { it.lowercase() to listOf(it) },
        League.URC to (listOf("Glasgow", "Cardiff", "Dragons", "Zebre", "Stormers", "Sharks",
            "Bulls", "Lions", "Leinster", "Munster", "Ulster", "Connacht", "Edinburgh", "Ospreys")
            .associate { it.lowercase() to listOf(it) } + mapOf(
            "scarlets" to listOf("Scarlets", "Scarlet"),
            "benetton" to listOf("Benetton", "Treviso"),
        )),
        League.NBL to mapOf(
            "south east melbourne" to listOf("SE Melbourne", "S.E. Melbourne Phoenix"),
            "tasmania jackjumpers" to listOf("Jack Jumpers", "Tasmania JackJumpers"),
            "new zealand breakers" to listOf("NZ Breakers", "Breakers"),
            "adelaide 36ers" to listOf("Adelaide 36ers", "36ers"),
        ),
    )
}
