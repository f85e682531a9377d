package com.taldeno.gameday.search

/** A search for the screen to run: the text, and how far it reaches. Null [only] reaches everywhere. */
data class SearchRequest(
    val text: String,
    val only: SearchKind? = null,
) {
    /** [only], when it is [SearchKind.MOVIES] or [SearchKind.SHOWS]; otherwise null. */
    val loads: SearchKind? get() = only.takeIf { it == SearchKind.MOVIES || it == SearchKind.SHOWS }

    /** The text's words, joined by single spaces. */
    val key: String get() = GameSearch.words(text).joinToString(" ")
}
