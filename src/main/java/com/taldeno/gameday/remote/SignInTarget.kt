package com.taldeno.gameday.remote

/** The sign-in screen's seam for the remote. */
interface SignInTarget {
    /** Fill in a provider link. */
    fun fillLink(link: String)

    /** Fill in server and credentials. */
    fun fillLogin(server: String, username: String, password: String)

    /** Sign in with what has been filled in. */
    fun signIn()
}
