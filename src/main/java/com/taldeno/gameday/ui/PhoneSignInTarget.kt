/*
 * Lets a remote sign-in (the SignInTarget interface) drive the sign-in screen's Compose state as
 * if the user had typed locally. All three overrides only forward the screen's state holders to
 * screen-level helpers: fillLogin and fillLink write incoming values into fields, and signIn
 * submits through check and reports via onSignedIn.
 */
package com.taldeno.gameday.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.taldeno.gameday.data.Login
import com.taldeno.gameday.data.SignInResult
import com.taldeno.gameday.remote.SignInTarget
import kotlinx.coroutines.CoroutineScope

/**
 * Every argument is a state holder or callback owned by the screen, so build this with the same
 * instances the screen reads.
 */
class PhoneSignInTarget(
    private val keyboard: SoftwareKeyboardController?,
    private val editing: MutableState<EditBox?>,
    private val useLink: MutableState<Boolean>,
    private val message: MutableState<Pair<String, Boolean>?>,
    private val serverState: MutableState<String>,
    private val userState: MutableState<String>,
    private val passState: MutableState<String>,
    private val linkState: MutableState<String>,
    private val signInButton: FocusRequester,
    private val refocus: MutableState<Refocus>,
    private val scope: CoroutineScope,
    private val checking: MutableState<Boolean>,
    private val epgState: MutableState<String>,
    private val check: suspend (Login) -> SignInResult,
    private val onSignedIn: (Login, String, SignInResult) -> Unit,
    private val signedIn: MutableState<Boolean>,
) : SignInTarget {
    override fun fillLogin(
        server: String,
        username: String,
        password: String,
    ) {
        // The server, username and password arguments are the incoming values; the matching states
        // are where they land.
        signInScreenPhoneLogin(
            keyboard,
            editing,
            useLink,
            message,
            serverState,
            userState,
            passState,
            server,
            username,
            password,
        )
    }

    override fun fillLink(link: String) {
        signInScreenPhoneLink(keyboard, editing, useLink, message, linkState, link)
    }

    override fun signIn() {
        // Points refocus at the sign-in button before the submission starts.
        refocus.value = Refocus(signInButton, null, null)
        signInScreenSubmit(
            scope,
            checking,
            useLink,
            linkState,
            epgState,
            serverState,
            userState,
            passState,
            message,
            check,
            onSignedIn,
            signedIn,
        )
    }
}
