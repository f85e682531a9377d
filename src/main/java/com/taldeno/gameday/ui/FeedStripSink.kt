package com.taldeno.gameday.ui

import com.taldeno.gameday.match.Game

// Default game lookup: never finds a fresher snapshot.
private val FeedStripSink: (String) -> Game? = { null }
