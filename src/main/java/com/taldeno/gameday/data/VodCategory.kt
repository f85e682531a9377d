package com.taldeno.gameday.data

import com.taldeno.gameday.match.Text
import com.taldeno.gameday.naming.NamingProfile
import com.taldeno.gameday.naming.VodNaming

/** A VOD category. */
data class VodCategory(val id: String, val kind: VodKind, val name: String) {

    /** The category name tidied into a display title for the active naming profile.
     *  Cached until the active profile changes.
     */
    val title: String
        get() {
            // The memo stores the profile flag it was built for, so switching the active profile
            // rebuilds the title instead of returning a stale one.
            val rick = ActiveProfile.current.kind == NamingProfile.Kind.RICK
            titled?.let { if (it.rick == rick) return it.text }
            return Titled(rick, titleFor(rick)).also { titled = it }.text
        }

    private fun titleFor(rick: Boolean): String {
        val runs = superscripts
        // Superscript runs of the raw name, cleaned and space-joined; used below as a 4K signal.
        val runText = runs.findAll(name).joinToString(" ") { Text.clean(it.value) }.uppercase()
        // Strip the runs, then clean and collapse whitespace.
        val stripped = runs.replace(name, " ")
        // Runs are replaced with a space rather than removed so adjacent words do not fuse; the
        // collapse then leaves single spaces.
        val cleaned = Text.clean(stripped).replace(Regex("\\s+"), " ").trim()
        // RICK drops a leading "EN -" tag; other profiles strip the language via the naming engine.
        val narrowed = if (rick) {
            // Without the tag the cleaned name is kept whole; "EN - Action" yields "Action".
            Regex("^EN\\s*-\\s*(.+)").find(cleaned)?.groupValues?.get(1) ?: cleaned
        } else {
            VodNaming.withoutLanguage(cleaned)
        }
        // Lowercasing first means every other word becomes capitalised, so "ACTION MOVIES" becomes
        // "Action Movies".
        val words = narrowed.lowercase().split(' ').joinToString(" ") { w ->
            // Known acronyms stay uppercase; KEEP_UPPER_ANY only applies outside the RICK profile.
            if (w in KEEP_UPPER || (!rick && w in KEEP_UPPER_ANY)) w.uppercase()
            else w.replaceFirstChar { it.uppercase() }
        }
        // Append a 4K label when the name signals 4K and the title does not already say so.
        val is4k = "4K" in runText || "3840" in runText || "2160" in runText ||
            Regex("\\b(4K|3840P|2160P)\\b").containsMatchIn(cleaned.uppercase())
        // Without the "4K" check, a name such as "Movies 4K" would become "Movies 4K · 4K"; a
        // superscript-only 4K mark, stripped earlier, still earns the suffix.
        return if (is4k && "4K" !in words.uppercase()) "$words · 4K" else words
    }

    // The profile-resolved title memo (see [title]).
    private var titled: Titled? = null

    /**
     * Pairs the text with the profile flag it was built under.
     */
    private class Titled(val rick: Boolean, val text: String)

    private companion object {
        // Superscript and modifier-letter characters, matched as runs.
        val superscripts = Regex("[\\u02B0-\\u02FF\\u1D00-\\u1DBF\\u2070-\\u209F\\u2C7C\\u2C7D\\u00B2\\u00B3\\u00B9]+")
        // Lowercase tokens rendered uppercase under every profile.
        val KEEP_UPPER = setOf(
            "4k", "3840p", "2160p", "hdr", "uhd", "hd", "tv", "wwe", "ufc",
            "imdb", "afl", "f1", "dc", "uk", "us", "nf", "hbo", "osn+", "fifa+", "hevc",
        )
        // Lowercase tokens rendered uppercase only outside the RICK profile.
        val KEEP_UPPER_ANY = setOf(
            "tv+", "usa", "bbc", "itv", "abc", "cbs", "nbc", "amc",
            "fx", "mtv", "pbs", "fhd", "vod",
        )
    }
}
