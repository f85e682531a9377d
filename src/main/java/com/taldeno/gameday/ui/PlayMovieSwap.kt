/*
 * Adapts the movie-swap play action to a callback that takes only a start position. Every other
 * argument is captured when the object is built.
 */
package com.taldeno.gameday.ui

import android.content.Context

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.MovieDetails
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.tracks.translate.MtLanguage

class PlayMovieSwap(
    private val context: Context,
    private val model: VodModel,
    private val item: VodItem,
    private val language: MtLanguage?,
    private val onRelocated: Function1<VodItem, kotlin.Unit>,
    private val details: MovieDetails,
    private val onPlay: Function1<VodPlay, kotlin.Unit>,
    private val translateInto: String?
) : Function1<Long, kotlin.Unit> {
  /**
   * Passes the start position in milliseconds, together with the captured values, unchanged to
   * playMovieSwap.
   */
  override fun invoke(startPositionMs: Long): kotlin.Unit = playMovieSwap(context, model, item,
      language, onRelocated, details, onPlay, translateInto, startPositionMs)
}
