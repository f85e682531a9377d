/*
 * Shortens a cricket score line step by step until it passes a length limit or another test.
 */
package com.taldeno.gameday.match

object CricketScore {
    private val bracket = Regex("""\s*\(([^()]*)\)\s*$""")

    /** Progressively smaller versions of one score line. */
    fun forms(score: String): List<String> {
        val full = score.trim()
        val out = mutableListOf(full)
        val m = bracket.find(full)
        // e.g. "245/6 & 120/3 (32.4 ov, RR 3.7)" yields itself, then "245/6 & 120/3 (32.4 ov)",
        // then "245/6 & 120/3", then "120/3".
        val base = m?.let { full.substring(0, it.range.first).trim() } ?: full
        if (m != null) {
            val inside = m.groupValues[1].trim()
            val first = inside.substringBefore(',').trim()
            if (first != inside && first.isNotEmpty()) out += "$base ($first)"
            out += base              // unbracketed form
        }
        if ('&' in base) out += base.substringAfterLast('&').trim()
        return out.filter { it.isNotEmpty() }.distinct().ifEmpty { listOf(full) }
    }

    /** Richest form that [fits], falling back to the last one. */
    fun fit(score: String, fits: (String) -> Boolean): String {
        val all = forms(score)
        // When nothing fits, the last and usually shortest form is returned anyway.
        return all.firstOrNull(fits) ?: all.last()
    }

    fun fit(score: String, maxChars: Int): String = fit(score) { it.length <= maxChars }
}
