package com.taldeno.gameday.walls

/** A whip entry: its kind, league and title. */
data class Whip(val kind: WhipKind, val league: WhipLeague, val title: String)
