package com.taldeno.gameday.ui

import com.taldeno.gameday.hopper.HopHistory
import com.taldeno.gameday.hopper.HopperItem
import com.taldeno.gameday.hopper.NudgeMode
import com.taldeno.gameday.hopper.NudgeState
import com.taldeno.gameday.hopper.Slot
import com.taldeno.gameday.hopper.SlotAction
import com.taldeno.gameday.hopper.TickerMode
import com.taldeno.gameday.remote.PhoneHopperLink
import com.taldeno.gameday.remote.PlayerRoute

/**
 * What the surfaces need from the app, in one bag. Every member has a default, so a
 * host built without arguments no-ops.
 */
class HopperHost(
    val items: List<HopperItem> = emptyList(),
    val watched: (Slot) -> Unit = {},
    val hopped: (Slot, Slot) -> Unit = { _, _ -> },
    val hoppedBack: (Slot, Slot) -> Unit = { _, _ -> },
    /** The slot's new auto state. `null` = no such slot. */
    val toggle: (Slot) -> Boolean? = { null },
    /** Fire on a slot; false = no such slot. */
    val act: (String, SlotAction) -> Boolean = { _, _ -> true },
    val hopTo: (HopperItem) -> Unit = {},
    val nowOn: (channelId: Long) -> String? = { null },
    val route: PlayerRoute = PlayerRoute(),
    val phone: PhoneHopperLink? = null,
    val notify: (Notice) -> Unit = {},
    /** The player's hop history; [backTarget] reads its back stack. */
    val history: HopHistory = HopHistory(),
    val hopBack: () -> Slot? = { null },
    /** Resolves a remembered slot to the chip it points at; null = gone or off. */
    val resolve: (Slot) -> HopperItem? = { null },
    val nudgeMode: NudgeMode = NudgeMode.NUDGE,
    val ticker: TickerMode = TickerMode.OFF,
    val ordered: Boolean = false,
    val nudgeState: () -> NudgeState = { NudgeState() },
    val setNudgeState: (NudgeState) -> Unit = {},
    val sets: List<String> = emptyList(),
    val loadSet: (String) -> Int? = { null },
    val fillTop: () -> Int = { 0 },
) {
    /** True if an item with [key] is there and not auto. */
    fun isPinned(key: String): Boolean = items.any { it.key == key && !it.entry.auto }

    /** The actions for slot [i]: hop back when allowed, fill top always, load set when
     *  there are sets. */
    fun actions(i: Int, canHopBack: Boolean): List<SlotAction> =
        hopperActions(
            items,
            i,
            listOfNotNull(
                if (canHopBack) SlotAction.HOP_BACK else null,
                SlotAction.FILL_TOP,
                if (sets.isNotEmpty()) SlotAction.LOAD_SET else null,
            ),
            ordered,
        )

    // Only HOP_BACK gets a dynamic label; it names the chip the newest back slot resolves to. When
    // there is no back slot, or it resolves to null, the action's plain label is used instead.
    fun label(a: SlotAction): String =
        if (a == SlotAction.HOP_BACK) backTarget()?.let { "Hop back to ${slotName(it)}" } ?: a.label
        else a.label

    /** The newest remembered back slot resolved to its chip, or null. */
    fun backTarget(): HopperItem? = history.back.firstOrNull()?.let(resolve)
}
