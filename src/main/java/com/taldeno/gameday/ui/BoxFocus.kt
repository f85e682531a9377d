package com.taldeno.gameday.ui

/**
 * Where focus is inside a Box scope.
 */
internal class BoxFocus {
    /**
     * The three flags are independent and all start false.
     */
    var field = false  // focus inside the aside
    var tile = false   // tile has focus now
    var leaving = false // focus committed elsewhere
}
