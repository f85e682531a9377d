/*
 * Invoking returns the held Reminders' covers answer for the given WallDate.
 */
package com.taldeno.gameday

import com.taldeno.gameday.walls.Reminders
import com.taldeno.gameday.walls.WallDate

private class CoversRef(private val receiver: Reminders) {

    operator fun invoke(date: WallDate): Boolean {
        return receiver.covers(date)
    }

}
