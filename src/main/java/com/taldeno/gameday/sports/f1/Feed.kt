package com.taldeno.gameday.sports.f1

import com.taldeno.gameday.match.Channel

/** One thing you can watch while a session is on. */
data class Feed(
    val channel: Channel,
    val kind: FeedKind,
    val title: String,
    val detail: String,
    val driver: Driver? = null,
    val favourite: Boolean = false,
    /** The feed's language; anything other than English is shown on its label. */
    val language: String? = null,
    /** A feed that is not the programme itself; it never counts as the broadcast. */
    val generic: Boolean = false,
    /** The car this feed follows, where the feed names one. */
    val car: Int? = null,
) {
    /** What a picker shows about it. */
    val label: String get() = when (kind) {
        // An empty detail drops the separator so the label reads as the bare title.
        FeedKind.BROADCAST -> if (detail.isEmpty()) title else "$title \u00b7 $detail"
        // Without a driver, a feed that names a car shows its title; otherwise it falls back to
        // its detail.
        FeedKind.ONBOARD   -> driver?.let { d ->
            "Onboard \u00b7 ${d.full} (${d.code})${d.team?.let { " \u00b7 ${it.name}" } ?: ""}${tag(language)?.let { " \u00b7 $it" } ?: ""}"
        } ?: if (car != null) "Onboard \u00b7 $title" else "Onboard \u00b7 $detail"
        else               -> "$title \u00b7 $detail"
    }

    companion object {
        /**
         * Compared exactly, so any other spelling or case reads as a country feed and gets a tag.
         */
        const val ENGLISH = "English"

        /** What a country feed reads as on a row, or nothing for the one in English. */
        fun tag(language: String?): String? = language?.takeIf { it != ENGLISH }

        /** English (or no language) sorts before every country feed. */
        fun rank(language: String?): Int = if (tag(language) == null) 0 else 1
    }
}
