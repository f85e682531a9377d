package com.taldeno.gameday.ui

/** A spot in the guide: a [key] and its [index]. */
class Spot(val key: String, val index: Int)
