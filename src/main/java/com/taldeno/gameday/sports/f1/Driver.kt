/*
 * Holds a driver's name parts, three-letter code and optional team.
 */
package com.taldeno.gameday.sports.f1

data class Driver(val first: String, val last: String, val code: String, val team: F1Team?) {
    /**
     * Blank parts are dropped, so there is no stray space.
     */
    val full: String get() = listOf(first, last).filter { it.isNotBlank() }.joinToString(" ")
}
