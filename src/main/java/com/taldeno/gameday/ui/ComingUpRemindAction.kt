/*
 * Click handler that flips a wall day's reminder through the remind callback.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.home.ComingItem

// Toggles the reminder of a wall day.
internal class ComingUpRemindAction internal constructor(
    internal val actions: HomeActions,
    internal val item: ComingItem
) : () -> Unit {

    override fun invoke() {
        // Sends the date with the negated flag, so a reminded day gets unset.
        actions.remind.invoke((item as ComingItem.WallDay).date, !(item as ComingItem.WallDay).reminded)
    }
}
