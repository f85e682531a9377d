/*
 * Wraps an AppViewModel as a function that forwards an id and a nullable value to catchUpFor.
 */
package com.taldeno.gameday

import com.taldeno.gameday.catchup.KickoffCheck

private class CatchUpForRef(private val receiver: AppViewModel) : (String, Long?) -> KickoffCheck? {
    override fun invoke(id: String, value: Long?) = receiver.catchUpFor(id, value)
}
