package com.taldeno.gameday.remote

/**
 * The result-delivery rules of the phone remote: which phone input goes to which screen.
 *
 * A fill and the sign-in / activate that follows it happen together. Each function returns
 * whether it took the input, so the caller can tell when something was left behind.
 */
object PhoneDelivery {

    /**
     * Deliver a sign-in and only a sign-in: fill the form and attempt it. Returns false for
     * anything else.
     */
    fun signIn(input: PhoneInput, to: SignInTarget): Boolean = when (input) {
        is PhoneInput.Playlist -> { to.fillLink(input.link); to.signIn(); true }
        is PhoneInput.Login -> {
            // The form is filled before sign-in is attempted, so the attempt uses the fields just
            // delivered.
            to.fillLogin(input.server, input.username, input.password)
            to.signIn()
            true
        }
        else -> false
    }

    /** Deliver a licence key and activate it. */
    fun licence(input: PhoneInput, to: LicenceTarget): Boolean = when (input) {
        is PhoneInput.Licence -> { to.fillKey(input.key); to.activate(); true }
        else -> false
    }

    /** Deliver a typed name to the screen it was requested from. */
    fun name(input: PhoneInput, fill: (String) -> Unit): Boolean = when (input) {
        is PhoneInput.Name -> { fill(input.name); true }
        else -> false
    }

    /** Deliver a search query, showing results if the phone submitted it. */
    fun search(input: PhoneInput, to: SearchTarget): Boolean = when (input) {
        is PhoneInput.Search -> {
            // The query is filled even when not submitted, so the phone can type without
            // triggering a search.
            to.fillQuery(input.query)
            if (input.submit) to.showResults()
            true
        }
        else -> false
    }
}
