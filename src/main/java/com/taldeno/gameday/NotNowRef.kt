/*
 * Invoking passes the given String id unchanged to AppViewModel.notNow.
 */
package com.taldeno.gameday

private class NotNowRef(private val receiver: AppViewModel) {

    operator fun invoke(id: String) {
        receiver.notNow(id)
    }

}
