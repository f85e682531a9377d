/*
 * Suspending call that passes a Login to AppViewModel.checkLogin and returns its SignInResult
 * unchanged.
 */
package com.taldeno.gameday

import com.taldeno.gameday.data.Login
import com.taldeno.gameday.data.SignInResult

private class CheckLoginRef(private val receiver: AppViewModel) {

    suspend operator fun invoke(login: Login): SignInResult {
        return receiver.checkLogin(login)
    }

}
