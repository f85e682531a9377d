package com.taldeno.gameday.home

/** A tip: [howTo] says how it is done, [kicker] labels it, [title] and [body] are its texts. */
data class Suggestion(val howTo: HowTo, val kicker: String, val title: String, val body: String)
