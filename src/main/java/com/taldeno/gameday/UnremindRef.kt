/*
 * Invoking passes a WallDate to AppViewModel.unremind, with no enabled flag.
 */
package com.taldeno.gameday

import com.taldeno.gameday.walls.WallDate

private class UnremindRef(private val receiver: AppViewModel) {

    operator fun invoke(date: WallDate) {
        receiver.unremind(date)
    }

}
