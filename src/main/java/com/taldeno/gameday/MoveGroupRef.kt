/*
 * Invoking passes a SportGroup and the Int position to AppViewModel.moveGroup.
 */
package com.taldeno.gameday

import com.taldeno.gameday.match.SportGroup

private class MoveGroupRef(private val receiver: AppViewModel) {

    operator fun invoke(group: SportGroup, to: Int) {
        receiver.moveGroup(group, to)
    }

}
