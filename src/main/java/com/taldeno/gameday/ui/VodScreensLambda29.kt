/*
 * Adapts the movie-details block numbered 29 to a composable callback by capturing its item,
 * model, callbacks, desk, link and two flag integers.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.Composer

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.remote.PhoneHopperLink
import com.taldeno.gameday.tracks.own.OwnSubsDesk

class VodScreensLambda29(
    private val item: VodItem,
    private val model: VodModel,
    private val onPlay: (String?) -> Unit,
    private val onSelect: (String?) -> Unit,
    private val onDismiss: () -> Unit,
    private val desk: OwnSubsDesk,
    private val link: PhoneHopperLink,
    private val changed: Int,
    private val defaultFlags: Int
) : Function2<Composer?, Int, kotlin.Unit> {
  /**
   * The composer may be null; it and p2 are forwarded with the captured values to
   * movieDetailsLambda29.
   */
  override fun invoke(p1: Composer?, p2: Int): kotlin.Unit =
      movieDetailsLambda29(item, model, onPlay, onSelect, onDismiss, desk, link,
      changed, defaultFlags, p1, p2)
}
