package com.taldeno.gameday.match

/**
 * Stream-name quality cues. Padded tokens after Text.norm() — "sd" inside a word
 * is not matched. score() is the basic HD/SD cue; sportsScore() is the full ladder:
 * UHD 2160p > FHD/1080 > 720 > plain HD > SD, with codec and health-tag penalties
 * and non-English language tags demoted.
 */
object Quality {
    private val UHD = listOf(" uhd ", " 4k ", " 2160p ", " 3840p ", " 8k ")

    /** Non-English language tags, matched as substrings of the lowercased raw
     *  stream name. */
    private val LANGUAGES = listOf(
        "(spanish)", "(español)", "(espanol)", "en español", "en espanol",
        "(deutsch)", "(german)", "(french)", "(français)",
        "(portuguese)", "(português)", "(italiano)", "(italian)",
    )

    fun score(norm: String, catNorm: String): Int {
        // Tokens are space-padded, so " sd " needs the whole word and never matches inside one.
        var q = if (norm.contains(" sd ")) -4 else 0
        if (norm.contains(" hd ") || norm.contains(" fhd ")) q += 2
        if (norm.contains(" raw ")) q += 1

        // Backup (BK) sources: a small penalty, so they stay usable but are not
        // picked first.
        if (norm.contains(" bk ") || catNorm.contains(" bk ")) q -= 2

        // LIVE prefix bonus
        if (norm.startsWith(" live ")) q += 2

        return q
    }

    /** Full quality ladder: UHD 2160p > FHD/1080 > 720 > plain HD > SD on top of
        [score], with penalties for HEVC, LQ, SLOW, DEAD and BACKUP tags and for
        non-English streams. */
    fun sportsScore(norm: String, catNorm: String, name: String = ""): Int {
        var q = score(norm, catNorm) // live-prefix bonus + BK penalty
        // UHD tokens outrank all others. A name with both "4k" and "1080p" gets only the UHD
        // bonus.
        val uhd = UHD.any { it in norm }
        if (uhd) q += 4                                              // 2160p > 1080
        if (!uhd) {
            if (norm.contains(" fhd ") || norm.contains(" 1080p ") || norm.contains(" 1080i "))
                // If " hd " or " fhd " is present, score() already added 2, so only 1 more is
                // added. A bare " 1080p " gets 3, so both reach plus 3.
                q += if (norm.contains(" hd ") || norm.contains(" fhd ")) 1 else 3   // 1080 > 720/HD
            // 720p counts as HD: it gets 2 unless " hd " already earned that in score().
            if (norm.contains(" 720p ") && !norm.contains(" hd ")) q += 2            // 720p = "HD"
        }
        if (norm.contains(" hevc ") || norm.contains(" h265 ")) q -= 2 // H.264 first
        if (norm.contains(" lq ")) q -= 4                            // low-quality re-encode
        if (norm.contains(" slow ")) q -= 6                          // buffering
        if (norm.contains(" dead ")) q -= 10                         // dead link
        if (norm.contains(" backup ")) q -= 2                        // explicit backup lane
        // Non-English feed: same logic as BK — keep it working, never first.
        if (LANGUAGES.any { it in name.lowercase() }) q -= 3
        return q
    }

    /** Quality tier from 0 SD to 4 UHD, or null when the name carries no
        recognizable quality token. A bare 1080p/1080i counts as FHD. */
    fun tier(norm: String): Int? {
        // Checked before the when, so UHD wins over any lower token in the same name.
        if (UHD.any { it in norm }) return 4
        return when {
            norm.contains(" fhd ") || norm.contains(" 1080p ") || norm.contains(" 1080i ") -> 3
            norm.contains(" hd ") || norm.contains(" 720p ") -> 2
            // "lq" counts as SD.
            norm.contains(" sd ") || norm.contains(" lq ") || norm.contains(" 576p ") || norm.contains(" 480p ") -> 0
            else -> null
        }
    }
}
