/*
 * Draws one hopper strip slot as the per-index content of a lazy list, using list data, navigation
 * state and callbacks captured at construction. Unless the call can be skipped, it reads the item
 * at index, draws a divider before every slot after the first, and works out the current, pulse,
 * dimmed and replaying flags. It then passes those flags, with faceOf's result, to StripSlot.
 */
package com.taldeno.gameday.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldeno.gameday.GameView
import com.taldeno.gameday.hopper.HopperItem
import com.taldeno.gameday.hopper.HopperNav

public class HopperStripItemContent(
    private val items: List<HopperItem>,
    private val itemsInlined: List<HopperItem>,
    private val replayingId: String?,
    private val nav: HopperNav,
    private val playingKey: String?,
    private val nowOn: (Any?) -> String?,
    private val hide: (GameView) -> Boolean
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
        var changed: Int = changed
        // The low bits record whether the composer saw each argument change: 4 or 2 for scope, 32
        // or 16 for index.
        if ((changed and 6) == 0) {
            changed = changed or (if ((composer.changed(scope))) 4 else 2)
        }
        if ((changed and 48) == 0) {
            changed = changed or (if ((composer.changed(index))) 32 else 16)
        }
        // Masking with 147 keeps bits 1, 2, 16 and 128; a result of 146 means both arguments were
        // unchanged, bit 1 is clear and bit 128 is set, so earlier output is reused if the
        // composer allows skipping.
        if ((changed and 147) == 146 && composer.getSkipping()) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1091073711,
                    changed,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)"
                )
            }

            // Throws if index is outside items.
            val item: HopperItem = items.get(index)
            composer.startReplaceGroup(1370333642)
            composer.startReplaceGroup(-2034005932)
            // Divider before every slot but the first, marked where the auto entries begin
            if (index > 0) {
                // True only where a non-auto entry is followed by an auto one; the previous entry
                // comes from itemsInlined, the current one from items.
                val headline: Boolean =
                    !itemsInlined.get(index - 1).entry.auto && item.entry.auto
                // Padding sits outside the sized box, so both cases fill SLOT_HEIGHT: headline
                // 2×12dp + (SLOT_HEIGHT − 24dp), otherwise 2×18dp + (SLOT_HEIGHT − 36dp).
                Box(
                    Modifier
                        .padding(
                            horizontal = if (headline) 4.dp else 0.dp,
                            vertical = if (headline) 12.dp else 18.dp
                        )
                        .width(1.dp)
                        .height(SLOT_HEIGHT - (if (headline) 24.dp else 36.dp))
                        .background(if (headline) Palette.Paper30 else Palette.Hairline),
                    composer,
                    0
                )
            }
            // Groups close in reverse order: the divider group here, the outer group after
            // StripSlot.
            composer.endReplaceGroup()
            val gid: String? = item.game?.game?.id
            // False when the game or its id is null, so a null replayingId never matches.
            val replaying: Boolean = gid != null && item.game!!.game!!.id == replayingId
            val isCurrent: Boolean = index == nav.selected
            val showHopPulse: Boolean = item.key == playingKey
            // hide is called only for items that carry a game.
            val dimmed: Boolean = item.game != null && hide(item.game!!)
            StripSlot(
                item,
                isCurrent,
                showHopPulse,
                faceOf(item, nowOn, dimmed, replaying),
                composer,
                0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
