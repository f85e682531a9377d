package com.taldeno.gameday.tracks

/** Stable identity for a discovered track, used as the selector key. */
object TrackKey {
    /**
     * Tag order is fixed, so equal attributes always give equal keys; a Spanish forced text track
     * becomes "es+forced", an untagged one "?".
     */
    fun of(t: TrackInfo): String = buildString {
        append(t.lang ?: "?")
        // SDH is only part of the key for text tracks.
        if (t.kind == TrackKind.TEXT && t.sdh) append("+sdh")
        if (t.forced) append("+forced")
        if (t.commentary) append("+commentary")
        if (t.description) append("+ad")
        if (t.closedCaptions) append("+cc")
    }

    /** The language token of a key: "it+sdh" -> "it", "fr" -> "fr", "own:en" -> null. */
    fun lang(key: String): String? {
        // Pseudo-track keys carry no track language; "mt:de" would otherwise yield "mt:de" itself.
        if (translated(key) != null || isOwn(key)) return null
        return key.substringBefore('+').takeUnless { it == "?" || it == OFF }
    }

    const val OFF = "off"

    /** Own pseudo-track key prefix. */
    private const val OWN = "own:"
    fun own(code: String?): String = OWN + (code ?: "?")
    fun isOwn(key: String) = key.startsWith(OWN)
    fun ownLanguage(key: String): String? = if (!key.startsWith(OWN)) null
        else key.removePrefix(OWN).takeIf { it.isNotEmpty() && it != "?" }

    /** Translated pseudo-track key prefix. */
    private const val TRANSLATED = "mt:"

    /** Key for the current source language translated to [code]. */
    fun translatedTo(code: String) = TRANSLATED + code

    /** Target language of a translated key, or null when [key] is not one. */
    fun translated(key: String): String? = key.takeIf { it.startsWith(TRANSLATED) }
        ?.removePrefix(TRANSLATED)?.takeIf { it.isNotEmpty() }

    /** Resolve a selector/TrackKey against the live list: exact identity first,
     * then same-language fallback. */
    fun find(tracks: List<TrackInfo>, key: String): TrackInfo? {
        // Off and pseudo-track keys never name a discovered track.
        if (key == OFF || translated(key) != null || isOwn(key)) return null
        tracks.filter { it.supported }.firstOrNull { of(it) == key }?.let { return it }
        val lang = lang(key)
        val tags = key.split('+').drop(1).toSet()
        // Weights rank a forced mismatch above SDH above non-main, so any forced match beats any
        // SDH match; ties keep list order. A null language only matches tracks whose lang is also
        // null.
        return tracks.filter { it.supported && it.lang == lang }.minByOrNull {
            var s = 0
            if (("forced" in tags) != it.forced) s += 4
            if (("sdh" in tags) != it.sdh) s += 2
            if (!it.main) s += 1
            s
        }
    }
}
