/*
 * Wraps a LiveTvModel as a no-argument function that calls showAllGroups.
 */
package com.taldeno.gameday


private class ShowAllGroupsRef(private val receiver: LiveTvModel) : () -> Unit {
    override fun invoke() = receiver.showAllGroups()
}
