package com.taldeno.gameday.remote

/**
 * A whole field sent from the phone. [Login] is the only input with a password in it, [Search] carries
 * the query as the phone types; every value is already a string. toString hides the values.
 */
sealed interface PhoneInput {
    /** True when delivering this input ends the keyboard session. */
    val final: Boolean

    /**
     * Login is always final, so the keyboard session ends after one login.
     */
    class Login(val server: String, val username: String, val password: String) : PhoneInput {
        override val final get() = true
        /**
         * Values are left out of toString so credentials and typed text never reach logs.
         */
        override fun toString() = "PhoneInput.Login(…)"
    }

    /**
     * Search stays open while typing; only a submitted query is final and ends the session.
     */
    class Search(val query: String, val submit: Boolean) : PhoneInput {
        override val final get() = submit
        /**
         * Only the submit flag is shown, never the query text.
         */
        override fun toString() = "PhoneInput.Search(submit=$submit)"
    }

    class Name(val name: String) : PhoneInput {
        override val final get() = true
        override fun toString() = "PhoneInput.Name(…)"
    }

    class Playlist(val link: String) : PhoneInput {
        override val final get() = true
        override fun toString() = "PhoneInput.Playlist(…)"
    }

    class Licence(val key: String) : PhoneInput {
        override val final get() = true
        override fun toString() = "PhoneInput.Licence(…)"
    }
}
