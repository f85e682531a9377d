/*
 * Holds one row: a title and its feed list, optionally tied to a team.
 */
package com.taldeno.gameday.sports.f1

data class TeamRow(val team: F1Team?, val title: String, val feeds: List<Feed>)
