package com.taldeno.gameday.catchup

import java.time.Instant

/**
 * The kickoff helper's answer: the stream that carried the kickoff, the
 * archive depth in days, where the facts came from, the kickoff instant, the
 * instant to start playing from, and when the match finished.
 *
 * [end] is null when no end is known.
 *
 * [race] marks a multi-leg model.
 */
data class KickoffOption(
  val streamId: Long,
  val archiveDays: Int,
  val source: String,
  val kickoff: Instant,
  val from: Instant,
  val end: Instant?,
  val race: Boolean,
)
