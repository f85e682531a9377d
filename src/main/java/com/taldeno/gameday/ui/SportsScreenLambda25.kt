/*
 * Stores the arguments of recomposeKickoffSection and, when invoked with a Composer and a changed
 * value, calls that function again with them.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.Composer
import com.taldeno.gameday.catchup.KickoffOption

/**
 * Recomposition callback that re-runs the kickoff section with its captured arguments.
 */
class SportsScreenLambda25(
    private val title: String,
    private val kickoff: KickoffOption,
    private val onClick: kotlin.jvm.functions.Function0<kotlin.Unit>,
    private val items: kotlin.collections.List<com.taldeno.gameday.data.Game>,
    private val onSelect: kotlin.jvm.functions.Function1<com.taldeno.gameday.data.Game, kotlin.Unit>,
    private val onChange: kotlin.jvm.functions.Function1<com.taldeno.gameday.data.Game, kotlin.Unit>,
    private val onRetry: kotlin.jvm.functions.Function0<kotlin.Unit>,
    private val enabled: kotlin.Boolean?,
    private val onMore: kotlin.jvm.functions.Function0<kotlin.Unit>,
    private val index: kotlin.Int,
    private val offset: kotlin.Int
) : Function2<androidx.compose.runtime.Composer?, kotlin.Int, kotlin.Unit> {
  override fun invoke(composer: Composer?, changed: Int) {
    // Arguments go through in constructor order, followed by the composer and changed values.
    // Several share a type: onSelect and onChange, the onClick, onRetry and onMore callbacks, and
    // index and offset. Because of this, an order mismatch with recomposeKickoffSection still
    // compiles but silently swaps their roles.
    com.taldeno.gameday.ui.recomposeKickoffSection(
        title,
        kickoff,
        onClick,
        items,
        onSelect,
        onChange,
        onRetry,
        enabled, onMore, index, offset, composer, changed, )
  }
}
