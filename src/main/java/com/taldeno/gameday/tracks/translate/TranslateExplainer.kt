package com.taldeno.gameday.tracks.translate

object TranslateExplainer {
    /**
     * Key under which whether the explainer was seen is stored.
     */
    const val SEEN = "translate_explainer_seen"

    /** Show the explainer once, when a language is set. */
    fun onCant(seen: Boolean, lang: String?): Boolean = !seen && lang != null

    /** Show the explainer once, when a language is chosen where none was before. */
    fun onChoose(seen: Boolean, before: String?, after: String?): Boolean =
        !seen && before == null && after != null
}
