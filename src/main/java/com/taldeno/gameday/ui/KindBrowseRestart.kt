/*
 * Captures every argument of the kind browser call so that a later invoke can repeat it through
 * restartKindBrowse, with only the composer and changed flags supplied fresh by the caller.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.Composer

import com.taldeno.gameday.VodModel
import com.taldeno.gameday.data.VodCatalog
import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodKind
import com.taldeno.gameday.tracks.translate.MtLanguage

// Recomposes the kind browser with the arguments it was first called with.
class KindBrowseRestart(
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
     * Arguments go out in declaration order, with composer and changed last; firstIndex, rowIndex,
     * itemIndex and thirdIndex are all Int, so reordering them still compiles but sends wrong
     * values.
     */
    override fun invoke(composer: Composer, changed: Int) = restartKindBrowse(kind, model, nav, language, catalog, firstIndex, onAction, onSelect, onBack, enabled, keys, onDismiss, rowIndex, itemIndex, thirdIndex, composer, changed)
}
