package com.taldeno.gameday.match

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
