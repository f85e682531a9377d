/*
 * Invoking with no arguments calls refreshNow on the held AppViewModel.
 */
package com.taldeno.gameday

private class RefreshNowRef(private val receiver: AppViewModel) {

    operator fun invoke() {
        receiver.refreshNow()
    }

}
