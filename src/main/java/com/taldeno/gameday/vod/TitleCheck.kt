package com.taldeno.gameday.vod

import com.taldeno.gameday.data.VodCopy

/** The outcome of checking whether a title suits the reader. */
sealed interface TitleCheck {
    /** It works. */
    data object Works : TitleCheck

    /** It probably works. */
    data object Likely : TitleCheck

    /** We cannot tell. */
    data object Unknown : TitleCheck

    /** It does not.  [why] says why. */
    data class Cant(val why: Why) : TitleCheck {
        /**
         * These reasons only label a no; the verdict is the same for all of them.
         */
        enum class Why {
            NONE,
            PICTURES,
            OTHER_AUDIO,
        }
    }

    /** Another copy of the title works: [copy], named [release], with [audio] audio. */
    data class Elsewhere(val copy: VodCopy, val release: String, val audio: String) : TitleCheck

    /** The verdict, or null when we cannot tell. */
    val verdict: Verdict? get() = when (this) {
        // A working copy elsewhere counts as yes, since the title can still be watched.
        Works, is Elsewhere -> Verdict.YES
        is Cant -> Verdict.NO
        Likely -> Verdict.MAYBE
        // Unknown has no verdict at all, which keeps it apart from a likely one.
        Unknown -> null
    }
}
