package com.taldeno.gameday.ui

import androidx.compose.runtime.MutableState

import com.taldeno.gameday.tracks.own.EpisodeRef
import com.taldeno.gameday.tracks.own.FilmKey
import com.taldeno.gameday.tracks.own.OwnSub
import com.taldeno.gameday.tracks.own.OwnSubsDesk
import com.taldeno.gameday.tracks.own.ShowKey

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

/** The show of [play] with the episodes it carries, or null when a film is playing. */
internal fun showKeyOf(play: VodPlay): ShowKey? = play.episode?.let {
    ShowKey(play.item.title, play.item.year.orEmpty(), play.seasonEpisodes.map { ep -> EpisodeRef(ep.id, ep.season, ep.number, ep.title) })
}
