package com.taldeno.gameday.walls

/** The kind of whip-around channel. */
enum class WhipKind { REDZONE, KONFERENZ, MULTIVIEW, GOALS }
