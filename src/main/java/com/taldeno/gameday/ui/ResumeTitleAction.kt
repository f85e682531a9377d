/*
 * Adapts the resume handler into a no-argument action for a Title item; other items throw.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.home.JumpItem

private class ResumeTitleAction(
    private val actions: HomeActions,
    private val item: JumpItem
) : () -> Unit {
    override fun invoke() {
        actions.resume((item as JumpItem.Title).entry)
    }
}
