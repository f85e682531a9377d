/*
 * Signs in a playlist login by passing the model's head response for its URL, with the app agent,
 * to SignInCheck.playlistHead.
 */
package com.taldeno.gameday

import com.taldeno.gameday.data.Http
import com.taldeno.gameday.data.Login
import com.taldeno.gameday.data.PlaylistSource
import com.taldeno.gameday.data.SignInCheck
import com.taldeno.gameday.data.SignInResult

/** Checks a playlist login with a head request to its URL. */
internal class CheckLoginSignIn(private val model: AppViewModel, private val login: Login) {
    suspend operator fun invoke(): SignInResult {
        // Throws ClassCastException unless the login is Login.Playlist.
        val source = login as Login.Playlist
        return SignInCheck.playlistHead(
            Http.agent,
            PlaylistSource.headGet(model.signInHttp, source.playlist.url),
        )
    }
}
