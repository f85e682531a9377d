/*
 * Stores every argument of recomposeSportsScreen, from the UI state and list state to the nullable
 * cog, crash line, walls chip, notice, caption and wall kind. When invoked with a Composer and a
 * changed value, it calls that function again with them.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.Composer
import com.taldeno.gameday.UiState
import com.taldeno.gameday.diag.CrashLine
import com.taldeno.gameday.walls.WallKind

/**
 * Recomposition callback that re-runs the sports screen with its captured arguments.
 */
class SportsScreenLambda5(
    private val uiState: UiState,
    private val listState: HomeListState,
    private val onSelect: kotlin.jvm.functions.Function1<com.taldeno.gameday.data.Game, kotlin.Unit>,
    private val onChange: kotlin.jvm.functions.Function1<com.taldeno.gameday.data.Game, kotlin.Unit>,
    private val onOpen: kotlin.jvm.functions.Function0<kotlin.Unit>,
    private val onClose: kotlin.jvm.functions.Function0<kotlin.Unit>,
    private val cog: CogReturn?,
    private val onCog: kotlin.jvm.functions.Function0<kotlin.Unit>,
    private val onPick: kotlin.jvm.functions.Function1<com.taldeno.gameday.data.Game, kotlin.Unit>,
    private val onRefresh: kotlin.jvm.functions.Function0<kotlin.Unit>,
    private val flag: kotlin.Boolean,
    private val crashLine: CrashLine?,
    private val onCrash: kotlin.jvm.functions.Function0<kotlin.Unit>,
    private val onDismiss: kotlin.jvm.functions.Function0<kotlin.Unit>,
    private val walls: WallsChip?,
    private val onWalls: kotlin.jvm.functions.Function0<kotlin.Unit>,
    private val notice: Notice?,
    private val onNotice: kotlin.jvm.functions.Function0<kotlin.Unit>,
    private val caption: String?,
    private val wallKind: WallKind?,
    private val first: kotlin.Int,
    private val second: kotlin.Int,
    private val third: kotlin.Int
) : Function2<androidx.compose.runtime.Composer?, kotlin.Int, kotlin.Unit> {
  /**
   * The Function2 signature allows the composer to be null. The composer and changed are passed
   * straight through, unchecked and unaltered.
   */
  override fun invoke(composer: Composer?, changed: Int) {
    // Arguments follow constructor order, then composer and changed. Many share a type: the three
    // Game callbacks, the Function0 callbacks, and first, second and third. Any order mismatch
    // against recomposeSportsScreen therefore compiles but swaps their behaviour.
    com.taldeno.gameday.ui.recomposeSportsScreen(
        uiState,
        listState,
        onSelect,
        onChange,
        onOpen,
        onClose,
        cog,
        onCog,
        onPick,
        onRefresh,
        flag,
        crashLine,
        onCrash,
        onDismiss,
        walls,
        onWalls,
        notice,
        onNotice,
        caption,
        wallKind, first, second, third, composer, changed, )
  }
}
