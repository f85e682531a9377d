package com.taldeno.gameday.catchup

import com.taldeno.gameday.match.Game

/** The kickoff helper's answer and why. */
data class KickoffCheck(
  val option: KickoffOption?,
  val reason: KickoffReason,
  val game: Game? = null,
)
