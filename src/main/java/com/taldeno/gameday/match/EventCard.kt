/*
 * Plain holder of a card's header, title and subtitle strings.
 */
package com.taldeno.gameday.match

data class EventCard(
    val header: String,
    val title: String,
    val subtitle: String,
)
