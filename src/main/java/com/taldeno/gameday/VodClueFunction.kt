/*
 * Adapts the model's clue rating of a title to a plain function type.
 */
package com.taldeno.gameday

import com.taldeno.gameday.data.VodTitle
import com.taldeno.gameday.vod.LikelyClues

internal class VodClueFunction(private val model: VodModel) : (VodTitle) -> LikelyClues.Strength {
    override fun invoke(title: VodTitle): LikelyClues.Strength = model.clue(title)
}
