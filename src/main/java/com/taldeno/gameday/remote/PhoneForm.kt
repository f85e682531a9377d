package com.taldeno.gameday.remote

/** One kind of form on the TV that the phone can fill in. */
enum class PhoneForm(val page: String) {
    /**
     * The page string is the name the phone side uses for this form.
     */
    SIGN_IN("signin"),
    LICENCE("licence"),
    SEARCH("search"),
    NAME("name"),
}
