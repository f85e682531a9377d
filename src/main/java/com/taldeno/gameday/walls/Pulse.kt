package com.taldeno.gameday.walls

import com.taldeno.gameday.match.Team
import java.time.Instant

/** A pulse for an optional team, on the home side or not, lasting until [until]. */
data class Pulse(val team: Team?, val home: Boolean, val until: Instant)
