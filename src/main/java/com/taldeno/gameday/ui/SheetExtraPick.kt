package com.taldeno.gameday.ui

/** Activate an extra sheet item, if it can be picked. */
internal class SheetExtraPick(
    private val extra: SheetExtra,
) : Function0<Unit> {
    override fun invoke() {
        // Does nothing when the extra has no `onPick`.
        extra.onPick?.invoke()
    }
}
