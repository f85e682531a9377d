package com.taldeno.gameday.hopper

/**
 * The hopper console's selection + pop-up menu rules, as pure transitions.
 *
 * LEFT/RIGHT move a cursor that clamps at both ends. OK is two-stage:
 * the press arms it and the release switches to the selected slot and
 * closes the console (an ended slot opens its action pop-up instead).
 * MENU likewise opens the slot's action pop-up on release; the pop-up
 * uses the [KeyMenu] grammar. BACK or idle closes the console.
 */
data class HopperNav(
    val open: Boolean = false,
    /** The highlighted slot index. */
    val selected: Int = 0,
    /** The open slot action pop-up, if any. */
    val menu: KeyMenu? = null,
    /** The actions behind the open [menu], index-aligned with its
     *  entries. */
    val menuActions: List<SlotAction> = emptyList(),
    val lastKeyAt: Long = 0,
    /** The card the cursor STANDS ON, identified by track key so it
     *  survives reorders/removals around it. */
    val on: String? = null,
    private val okArmed: Boolean = false,
    private val menuArmed: Boolean = false,
) {
    /** What the VIEW should do after a key - the selected slot engaged,
     *  the console closed, or a slot action picked in the pop-up. */
    sealed interface Out {
        data object None : Out
        data object Closed : Out
        data class Switch(val index: Int) : Out
        data class Act(val index: Int, val action: SlotAction) : Out
    }

    data class Step(val nav: HopperNav, val out: Out = Out.None)

    val closeAt: Long? get() = if (open) lastKeyAt + IDLE_MS else null

    fun key(
        k: NavKey,
        down: Boolean,
        repeat: Int,
        now: Long,
        size: Int,
        actions: (Int) -> List<SlotAction>,
        /** Whether this slot's track has ended on this hop - an ended
         *  slot offers no engage, so the pop-up opens instead. */
        ended: (Int) -> Boolean = { false },
    ): Step {
        if (!open) return Step(this)
        // Every key, even one ignored below, resets the idle timer and re-clamps the cursor, so a
        // shrunken deck never leaves it out of range; size 0 clamps to 0.
        var n = copy(selected = selected.coerceIn(0, (size - 1).coerceAtLeast(0)),
            lastKeyAt = now)
        // While the pop-up is open it takes every key; the console's own LEFT/RIGHT/OK/MENU/BACK
        // rules below never run.
        n.menu?.let { menu ->
            val st = menu.key(k, down, repeat)
            val action = st.picked?.let { n.menuActions.getOrNull(it) }
            return when {
                // The pop-up closed without a pick, so the actions list is dropped with it to keep
                // it index-aligned with no menu.
                st.menu == null -> Step(n.copy(menu = null, menuActions = emptyList()))
                // MOVE shifts the selection to the neighbour (clamped at
                // the ends) and reopens the pop-up there on the same action
                action == SlotAction.MOVE_LEFT || action == SlotAction.MOVE_RIGHT -> {
                    // The neighbour is clamped, so MOVE_LEFT on slot 0 stays on 0 yet still
                    // reports Act(0, MOVE_LEFT); the view decides what a no-op move means.
                    val to = (n.selected + if (action == SlotAction.MOVE_LEFT) -1 else 1)
                        .coerceIn(0, (size - 1).coerceAtLeast(0))
                    // The reopened pop-up lists the neighbour's actions, and its cursor lands on
                    // the same MOVE entry, or on entry 0 if that slot lacks it.
                    val acts = actions(to)
                    Step(n.copy(
                        selected = to,
                        menu = KeyMenu(acts.size, acts.indexOf(action).coerceAtLeast(0)),
                        menuActions = acts),
                        Out.Act(n.selected, action))
                }
                action != null -> Step(n.copy(menu = null, menuActions = emptyList()),
                    Out.Act(n.selected, action))
                else -> Step(n.copy(menu = st.menu))
            }
        }
        return when (k) {
            NavKey.LEFT -> if (down) {
                Step(n.copy(selected = (n.selected - 1).coerceAtLeast(0)))
            } else Step(n)
            NavKey.RIGHT -> if (down) {
                Step(n.copy(selected = (n.selected + 1).coerceAtMost((size - 1).coerceAtLeast(0))))
            } else Step(n)
            NavKey.OK -> when {
                // Only the first press arms; auto-repeats leave the state as is, so holding OK
                // never re-arms after a release.
                down -> Step(if (repeat == 0) n.copy(okArmed = true) else n)   // first press arms
                // A release with no armed press, such as one left over from the key that opened
                // the console, does nothing.
                !okArmed -> Step(n)                                            // orphan up
                // Closing returns a fresh default HopperNav, which also clears both armed flags
                // and any tracked card.
                size == 0 -> Step(HopperNav(), Out.Closed)
                // an ended slot offers no engage - OK opens its menu instead
                ended(n.selected) -> openMenu(actions, n, size)
                else -> Step(HopperNav(), Out.Switch(n.selected))
            }
            NavKey.MENU -> when {
                down -> Step(if (repeat == 0) n.copy(menuArmed = true) else n)
                // menuArmed is never cleared when openMenu returns early, so on a deck with no
                // actions a later bare MENU release can still try again.
                menuArmed -> openMenu(actions, n, size)
                else -> Step(n)
            }
            NavKey.BACK -> if (down) Step(HopperNav(), Out.Closed) else Step(n)
            else -> Step(n)
        }
    }

    /** Opens the cursor slot's action pop-up - the path both a MENU
     *  release and an OK on an ended slot take. No-op on an empty deck
     *  or when the slot has no actions. */
    private fun openMenu(
        actions: (Int) -> List<SlotAction>,
        n: HopperNav,
        count: Int,
    ): Step {
        val acts = actions(n.selected)
        // actions is asked for the selected slot before the empty-deck check, so it may be called
        // with index 0 on an empty deck.
        if (count == 0) return Step(n)
        if (acts.isEmpty()) return Step(n)
        // Both armed flags clear here so the release that opened the pop-up cannot also count as
        // an OK or MENU inside it.
        return Step(n.copy(menu = KeyMenu(acts.size), menuActions = acts,
            okArmed = false, menuArmed = false))
    }

    /** Closes on idle. */
    fun idle(now: Long): Step =
        if (open && now - lastKeyAt >= IDLE_MS) Step(HopperNav(), Out.Closed) else Step(this)

    /** Re-fits the selection after the hopper shrank underneath. */
    fun fit(size: Int): HopperNav =
        if (!open) this else copy(selected = selected.coerceIn(0, (size - 1).coerceAtLeast(0)))

    /** Records the key the cursor stands on, read from the key list as
     *  it stood BEFORE [out] was applied: a MOVE keeps the moved slot's
     *  key, any other slot action clears it, and otherwise the selected
     *  slot's key is kept. A closed console tracks nothing. */
    fun tracking(keys: List<String>, out: Out): HopperNav {
        if (!open) return copy(on = null)
        val cursor = when (out) {
            is Out.Act -> when (out.action) {
                // For a MOVE, out.index is the slot before the move, so reading the pre-move keys
                // yields the card being moved, which the cursor then follows.
                SlotAction.MOVE_LEFT, SlotAction.MOVE_RIGHT -> keys.getOrNull(out.index)
                else -> null
            }
            else -> keys.getOrNull(selected)
        }
        return copy(on = cursor)
    }

    /** Re-locates the cursor onto the card it STOOD ON by key (the
     *  console follows the card). The pop-up survives while it still
     *  addresses that card's slot; otherwise it closes. No card on
     *  track means a stale selection, which clamps silently. */
    fun follow(keys: List<String>, actions: (Int) -> List<SlotAction>): HopperNav {
        if (!open) return this
        // A tracked key missing from the list yields null here, which falls back to clamping the
        // old index.
        val at = on?.let { id -> keys.indexOf(id).takeIf { it >= 0 } }
        val n = copy(selected = at ?: selected.coerceIn(0, (keys.size - 1).coerceAtLeast(0)))
        if (n.menu == null) return n
        // the pop-up closes once its card is gone, the deck is empty, or
        // the slot's actions no longer match the open menu
        val gone = on != null && at == null
        // Comparing the action lists catches a slot whose menu changed under the same card, for
        // example once its track has ended.
        return if (gone || keys.isEmpty() || actions(n.selected) != menuActions)
            n.copy(menu = null, menuActions = emptyList()) else n
    }

    companion object {
        /**
         * Idle timeout in the same units as now and lastKeyAt; closeAt and idle both measure from
         * the last key.
         */
        const val IDLE_MS = 8_000L

        /** Opened on the given slot. */
        fun opened(size: Int, at: Int, now: Long) = HopperNav(
            open = true,
            selected = at.coerceIn(0, (size - 1).coerceAtLeast(0)),
            lastKeyAt = now,
        )

        /** [opened] over the slot keys, standing on the selected key. */
        fun opened(keys: List<String>, at: Int, now: Long): HopperNav =
            opened(keys.size, at, now).let { it.copy(on = keys.getOrNull(it.selected)) }
    }
}
