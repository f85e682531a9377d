package com.taldeno.gameday.ui

/** Whether leaving the remote keyboard should aim at the field or at far
 *  navigation, decided at the moment it happens. */
object SearchFocus {
    /** True → send focus to the field. Only inside a search session
     *  (`searching`), and only when a no-results line is showing, a box is
     *  already open, or the user was aiming at the field at the moment of
     *  leaving (`aimed`). If none hold, focus is left to drop where it's
     *  going. */
    fun toField(searching: Boolean, noResults: Boolean, boxOpen: Boolean, aimed: Boolean): Boolean =
        searching && (noResults || boxOpen || aimed)
}
