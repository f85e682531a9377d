package com.taldeno.gameday.walls

import com.taldeno.gameday.hopper.Excitement
import com.taldeno.gameday.hopper.HeatBadge
import com.taldeno.gameday.match.Game
import com.taldeno.gameday.match.GameState
import com.taldeno.gameday.match.SportGroup
import com.taldeno.gameday.match.Team
import java.time.Instant

// The shared "face" of a game: the two score lines, the clock, the group-aware
// ordering, the ball-in-possession marker, and the spoiler-safe stripLine.
data class GameFace(val lines: List<Line>, val clock: String?, val badges: List<HeatBadge>, val goal: Pulse?) {

  // One stand of a game: the team across this line, their score text (null pre-match),
  // whether they hold the ball, and whether this stand scored the in-window goal.
  data class Line(val team: Team?, val name: String, val score: String?, val ball: Boolean, val scored: Boolean)

  companion object {
    // Build the face for one game. `pulse` is the goal to flash; it is kept only for
    // live, unhidden football while still in its window.
    fun of(g: Game, hHidden: Boolean, pulse: Pulse?, now: Instant): GameFace {
      val football = g.league.group == SportGroup.FOOTBALL
      val past = g.state != GameState.PRE
      val flash = pulse?.takeIf {
        // The flash expires once now reaches its until instant; at exactly until it is already
        // dropped.
        football && !hHidden && g.state == GameState.LIVE && now.isBefore(it.until)
      }
      val away = line(hHidden, past, g, flash, g.away, g.awayScore, home = false)
      val home = line(hHidden, past, g, flash, g.home, g.homeScore, home = true)
      // Football keeps home on top; others read away-first.
      val lines = if (football) listOf(home, away) else listOf(away, home)
      val clock = if (g.state == GameState.LIVE) g.detail.takeIf { it.isNotBlank() } else null
      return GameFace(lines, clock, Excitement.badges(g, hHidden), flash)
    }

    private fun line(
      hHidden: Boolean,
      past: Boolean,
      g: Game,
      flash: Pulse?,
      team: Team?,
      score: String?,
      home: Boolean,
    ): Line {
      val name = team?.short ?: "TBD"
      val text = when {
        hHidden -> null                              // spoiler-hidden
        !past   -> null                              // pre-match: no digits yet
        else    -> score?.trim()?.ifEmpty { "0" } ?: "0"
      }
      // The ball marker needs a known team and an exact id match with possession, and it is
      // suppressed while hidden so it cannot reveal live state.
      val ball = !hHidden && g.state == GameState.LIVE && team != null && g.possession == team.id
      // Both lines receive the same flash; only the side whose home flag matches it is marked as
      // scorer, so at most one line is marked.
      val scored = flash != null && flash.home == home
      return Line(team, name, text, ball, scored)
    }

    // Watch/pin card title: football reads "Home v Away"; other groups "away @ home".
    fun title(g: Game): String =
      if (g.league.group == SportGroup.FOOTBALL) {
        "${g.home?.short ?: "TBD"} v ${g.away?.short ?: "TBD"}"
      } else {
        "${g.away?.abbr ?: "TBD"} @ ${g.home?.abbr ?: "TBD"}"
      }

    // A plain status line for a stripped card: "3-2 · 70'" (group order).
    // Hidden: no score digits, just the clock. Pre-match: nothing.
    fun stripLine(g: Game, hidden: Boolean): String {
      val clock = if (g.state == GameState.LIVE) g.detail.takeIf { it.isNotBlank() } else null
      // Pre-match games return an empty string even when hidden, so callers can test for empty to
      // skip the line.
      if (g.state == GameState.PRE) return ""
      val awayText = g.awayScore?.trim()?.ifEmpty { "0" } ?: "0"
      val homeText = g.homeScore?.trim()?.ifEmpty { "0" } ?: "0"
      val score = if (hidden) null else {
        // Matches the face order: football puts home first, e.g. home 3, away 2 gives "3-2"; other
        // groups give away first.
        if (g.league.group == SportGroup.FOOTBALL) "$homeText-$awayText" else "$awayText-$homeText"
      }
      // With hidden and no live clock, both parts are null and the result is empty.
      return listOfNotNull(score, clock).joinToString(" · ")
    }
  }
}
