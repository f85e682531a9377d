package com.taldeno.gameday.ui

import androidx.compose.ui.graphics.Color

/** What a notice is about, for styling. */
sealed interface NoticeKind {
    /**
     * Objects carry no data, so equality is by identity.
     */
    data object Urgent : NoticeKind

    /** Carries the scoring team's colour. */
    data class Score(val teamColor: Color) : NoticeKind

    data object System : NoticeKind

    data object Success : NoticeKind

    data object Busy : NoticeKind
}
