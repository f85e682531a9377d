package com.taldeno.gameday.home

/** A live wall the household can open; [key] is "wall:<kind>". */
data class HeroWall(val key: String)
