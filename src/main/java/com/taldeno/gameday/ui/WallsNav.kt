/*
 * Holds the focused wall kind, which stays null until something sets it.
 */
package com.taldeno.gameday.ui

import com.taldeno.gameday.walls.WallKind

class WallsNav {
    var focused: WallKind? = null
}
