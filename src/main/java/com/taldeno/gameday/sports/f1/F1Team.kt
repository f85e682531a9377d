/*
 * Holds a team's display name, six-hex-digit colour string and lookup aliases.
 */
package com.taldeno.gameday.sports.f1

data class F1Team(val name: String, val colour: String, val aliases: List<String>)
