/*
 * Holds the same fifteen arguments as KindBrowseRestart but replays them through
 * restartKindBrowseThird, taking the composer and changed flags only when invoked.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.Composer

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.VodCatalog
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.tracks.translate.MtLanguage

// Recomposes the kind browser with the arguments it was first called with.
class KindBrowseRestartThird(
    val kind: VodKind,
    val model: VodModel,
    val nav: VodNav,
    val language: MtLanguage,
    val catalog: VodCatalog,
    val firstIndex: Int,
    val onAction: (VodItem, VodAction) -> Unit,
    val onSelect: (VodItem) -> Unit,
    val onBack: () -> Unit,
    val enabled: Boolean,
    val keys: Set<VodItemKey>,
    val onDismiss: (VodKind, VodItem) -> Unit,
    val rowIndex: Int,
    val itemIndex: Int,
    val thirdIndex: Int,
) : (Composer, Int) -> Unit {
    /**
     * The callbacks onAction, onSelect and onDismiss differ in type, but the four Int indices do
     * not, so their order here must be kept in line with the parameters of restartKindBrowseThird
     * by hand.
     */
    override fun invoke(composer: Composer, changed: Int) = restartKindBrowseThird(kind, model, nav, language, catalog, firstIndex, onAction, onSelect, onBack, enabled, keys, onDismiss, rowIndex, itemIndex, thirdIndex, composer, changed)
}
