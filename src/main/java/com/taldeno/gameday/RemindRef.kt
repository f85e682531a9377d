/*
 * Invoking passes a WallDate and its enabled flag to AppViewModel.remind.
 */
package com.taldeno.gameday

import com.taldeno.gameday.walls.WallDate

private class RemindRef(private val receiver: AppViewModel) {

    operator fun invoke(date: WallDate, enabled: Boolean) {
        receiver.remind(date, enabled)
    }

}
