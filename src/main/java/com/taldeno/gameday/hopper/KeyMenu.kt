package com.taldeno.gameday.hopper

/**
 * Key handling for a small modal list menu: UP/DOWN move the cursor, OK picks and
 * BACK closes. Release is a CLICK — a key that arrived already DOWN can only
 * affect the mode it opened (OK and MENU must go down inside the menu to act on release).
 */
data class KeyMenu(
    val size: Int, // row count
    val at: Int = 0,
    val okArmed: Boolean = false, // OK went down in this menu
    val menuArmed: Boolean = false, // MENU went down in this menu
) {
    /**
     * @return new menu (null = closed), picked row (null = nothing picked)
     */
    fun key(k: NavKey, down: Boolean, repeat: Int): Step = when {
        k == NavKey.UP && down -> Step(copy(at = (at - 1).coerceAtLeast(0)))
        // The inner clamp keeps an empty menu at row 0 instead of coercing to -1.
        k == NavKey.DOWN && down -> Step(copy(at = (at + 1).coerceAtMost((size - 1).coerceAtLeast(0))))
        // Only a fresh OK press arms a pick: an OK held since before the menu cannot pick.
        k == NavKey.OK && down -> Step(if (repeat == 0) copy(okArmed = true) else this)
        // A release picks only if this menu saw the press; size 0 never picks, so a picked row is
        // always a real index.
        k == NavKey.OK -> when {
            okArmed && size > 0 -> Step(copy(okArmed = false), at)
            else -> Step(copy(okArmed = false))
        }
        // BACK closes the menu.
        k == NavKey.BACK && down -> Step(null)
        // A MENU held since before the open is inert; only a fresh press closes on release.
        k == NavKey.MENU && down -> Step(if (repeat == 0) copy(menuArmed = true) else this)
        // A MENU release with no fresh press inside the menu stays open, so the key that opened
        // the menu cannot close it on its release.
        k == NavKey.MENU -> if (menuArmed) Step(null) else Step(this)
        else -> Step(this) // LEFT/RIGHT (and stray releases): swallowed, modal owns input
    }

    /**
     * menu null means closed; picked is set only on an armed OK release.
     */
    data class Step(val menu: KeyMenu?, val picked: Int? = null)
}
