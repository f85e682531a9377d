package com.taldeno.gameday.ui

import androidx.compose.runtime.MutableState

import com.taldeno.gameday.tracks.own.FilmKey
import com.taldeno.gameday.tracks.own.OwnSub
import com.taldeno.gameday.tracks.own.OwnSubsDesk

/**
 * Opens the own subtitles for [film] under [ownOwner], keyed by the show of
 * the current play.
 */
internal fun openOwnSubs(
    desk: OwnSubsDesk,
    ownOwner: Any,
    film: FilmKey,
    play: MutableState<VodPlay>,
): List<OwnSub> = desk.open(ownOwner, film, showKeyOf(play.value))
