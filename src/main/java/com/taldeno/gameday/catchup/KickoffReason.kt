package com.taldeno.gameday.catchup

/**
 * Why the kickoff helper declines, as a structured value rather than just a
 * log line.
 */
enum class KickoffReason(val word: String) {
  /** An option resolved. */
  OK("ok"),

  /** No game matches this id. */
  NO_GAME("no-game"),

  /** The game has not started yet. */
  NOT_STARTED("not-started"),

  /** Past kickoff but no archive copy covers it. */
  NO_ARCHIVE_COPY("no-archive-copy"),

  /** An archive covers the instant but cannot be trusted. */
  UNCONFIRMED("unconfirmed"),

  /** The instant falls outside the configured window. */
  OUTSIDE_WINDOW("outside-window"),
}
