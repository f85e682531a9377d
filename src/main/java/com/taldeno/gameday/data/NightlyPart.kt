/*
 * Names the lists a nightly run may refresh, each with a lowercase label.
 */
package com.taldeno.gameday.data

/** One list the nightly run can refresh, in the order it runs them. */
enum class NightlyPart(val label: String) {
    CHANNELS("channels"),
    MOVIES("movies"),
    SHOWS("shows"),
    GUIDE("guide"),
}
