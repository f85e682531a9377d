package com.taldeno.gameday

/** What a system Search delivery asks of screen 1: a query to pre-fill, and
 *  whether to start listening. See [SearchIntents]. */
class SearchOpen(val query: String?, val listen: Boolean)
