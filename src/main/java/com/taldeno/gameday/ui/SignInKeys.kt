package com.taldeno.gameday.ui

/**
 * The sign-in form's remote-control keys.
 */
internal object SignInKeys {

    /** The move between the fields while one is open. @see [TvTextKeys.whileEditing]. */
    fun whileEditing(keyCode: Int, down: Boolean): TvTextKeys.Action = TvTextKeys.whileEditing(keyCode, down)

    /**
     * The field a downward move carries you to from [box].
     *
     * Returns null when [box] is the last of its view — [EditBox.PASS] and
     * [EditBox.EPG] have no neighbour below.
     */
    fun next(box: EditBox): EditBox? = when (box) {
        // Server, user and password form one chain; the link and guide fields form a separate one,
        // so the two views never lead into each other.
        EditBox.SERVER -> EditBox.USER
        EditBox.USER -> EditBox.PASS
        EditBox.LINK -> EditBox.EPG
        EditBox.PASS, EditBox.EPG -> null
    }
}
