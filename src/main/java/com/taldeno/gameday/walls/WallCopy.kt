/*
 * Supplies the fixed words for each wall kind and builds the short text lines shown for dates and
 * plans. `of` maps each WallKind to its copy, and the caption getters splice `unit` or `units`
 * into the remote hints. rowLine, nextLine and cardLine format a WallDate or WallPlan in the given
 * zone, using WallSchedule's clock, dayText and whenText. Nothing here holds state, so the calls
 * can come in any order.
 */
package com.taldeno.gameday.walls

import java.time.Instant
import java.time.ZoneId

/**
 * The words shown about a wall: its sport, pitch, headline, write-up,
 * the name of one feed and several, and the footnote.
 */
internal data class WallCopy(
    val sport: String,
    val pitch: String,
    val headline: String,
    val about: String,
    val unit: String,
    val units: String,
    val footnote: String,
) {
    /** Under the move-focus remote hint. */
    val moveCaption: String get() = "move between $units"

    /** Under the press-OK remote hint. */
    val okCaption: String get() = "watches a $unit full screen"

    /** Under the press-BACK remote hint. */
    val holdCaption: String get() = "flips back to the last $unit"

    companion object {
        /**
         * The when is an expression over the enum, so it must cover every WallKind. A new kind
         * will not compile until it gets its copy here.
         */
        fun of(kind: WallKind): WallCopy = when (kind) {
            WallKind.PIT -> WallCopy(
                sport = "Formula 1",
                pitch = "Every driver's onboard and live timing beside the race, " +
                    "one press apart. On for each session of a Grand Prix weekend.",
                headline = "Every onboard, one press away",
                about = "During each session of a Grand Prix weekend, the race, " +
                    "live timing and the drivers' onboards sit side by side. " +
                    "Your favourite driver comes first.",
                unit = "feed", units = "feeds",
                footnote = "Times are this TV's. Onboards and timing come from " +
                    "your provider, when it carries them.",
            )
            WallKind.COURT -> WallCopy(
                sport = "Tennis",
                pitch = "Every court of a Grand Slam or a 1000 side by side, " +
                    "with live scores. A tiebreak anywhere is one press away.",
                headline = "Every court, side by side",
                about = "At a Grand Slam or a 1000, each court has its own feed. " +
                    "Yagi lines them up with live scores, so a tiebreak on Court 12 " +
                    "is one press away.",
                unit = "court", units = "courts",
                footnote = "Times are this TV's. Court feeds come from your " +
                    "provider, when it carries them.",
            )
            WallKind.GOLF -> WallCopy(
                sport = "Golf",
                pitch = "The broadcast beside the featured groups and holes, " +
                    "through all four rounds of each major.",
                headline = "Every featured group and hole",
                about = "During a major's rounds, the broadcast sits beside the " +
                    "featured groups and holes, so the shot everyone's talking " +
                    "about is one press away.",
                unit = "feed", units = "feeds",
                footnote = "Featured feeds come from your provider, when it " +
                    "carries them. Tee times come out in the week itself.",
            )
            WallKind.SUNDAY -> WallCopy(
                sport = "NFL",
                pitch = "RedZone and every live game side by side with their " +
                    "scores, every NFL Sunday afternoon.",
                headline = "Every Sunday game at once",
                about = "On NFL Sundays, RedZone and every live game sit side by " +
                    "side with their scores, so a drive in the red zone anywhere " +
                    "is one press away.",
                unit = "game", units = "games",
                footnote = "Times are this TV's for the 1:00 PM US Eastern " +
                    "kick-offs. Game feeds come from your provider.",
            )
            WallKind.MATCHDAY -> WallCopy(
                sport = "Football",
                pitch = "When three or more of a league's matches kick off " +
                    "together, every one of them on one screen with live scores.",
                headline = "A whole matchday on one screen",
                about = "When three or more of a league's matches kick off " +
                    "together, the whip-around channels and every live match sit " +
                    "side by side. A goal anywhere is one press away.",
                unit = "match", units = "matches",
                footnote = "Times are this TV's. Only the leagues you follow " +
                    "count. Match feeds come from your provider.",
            )
        }

        /** The time part of a date row, or the live moment's own words. */
        fun rowLine(d: WallDate, zone: ZoneId): String {
            // A live row shows only its detail and skips the clock and any expected marks, even
            // when the detail is empty.
            if (d.live) return d.detail
            // The parts are joined with " · ". For example, a timed, rough court row with detail
            // Final reads "Final · first ball X, expected", where X is WallSchedule.clock's text.
            val parts = buildList {
                if (d.detail.isNotEmpty()) add(d.detail)
                // Untimed rows add no clock, so an untimed, non-tentative row with an empty detail
                // yields an empty string.
                if (d.timed) {
                    // The clock reads `at`, which is sessionAt when set and start otherwise.
                    val clock = WallSchedule.clock(d.at, zone)
                    add(
                        if (d.kind == WallKind.COURT) {
                            "first ball $clock${if (d.roughTime) ", expected" else ""}"
                        } else {
                            clock
                        }
                    )
                }
                // This mark follows tentative alone and applies to every kind, apart from
                // roughTime's court-only wording.
                if (d.tentative) add("expected")
            }
            return parts.joinToString(" · ")
        }

        /** The line for a next date: session, day and time. */
        fun nextLine(d: WallDate, zone: ZoneId): String {
            // Timed rows take their day from `at` in the given zone, so a late session can land on
            // a different local date than the stored `day`. Untimed rows use `day` as it stands.
            val dayText = if (d.timed) {
                WallSchedule.dayText(d.at.atZone(zone).toLocalDate())
            } else {
                WallSchedule.dayText(d.day)
            }
            // listOfNotNull drops a missing session and, for untimed rows, the clock. For example,
            // an untimed tentative row with no session prints its day text followed by "
            // (expected)".
            val parts = listOfNotNull(d.session, dayText,
                if (d.timed) WallSchedule.clock(d.at, zone) else null)
            return parts.joinToString(", ") + if (d.tentative) " (expected)" else ""
        }

        /**
         * The snapshot card's summary line: the off hint, the live moment,
         * or the next date's time, with its detail beside it on a matchday.
         */
        @Suppress("UNUSED_PARAMETER")
        fun cardLine(plan: WallPlan, now: Instant, zone: ZoneId): String {
            // An off plan returns its hint before any live or next date is looked at.
            if (plan.off) return plan.offHint
            val live = plan.live.firstOrNull()
            if (live != null) {
                // With two or more live dates, the line names the second one plus " too". With
                // exactly one, it shows that date's detail, or "On now" when the detail is empty.
                val second = plan.live.getOrNull(1)?.let { "${it.name} too" }
                    ?: live.detail.ifEmpty { "On now" }
                return second
            }
            // With no next date, the plan's quiet text is used, and the fixed words only when
            // quiet is null.
            val next = plan.next ?: return plan.quiet ?: "Nothing on the calendar yet"
            // Only matchday dates append their detail, and an empty detail becomes null so
            // listOfNotNull drops it.
            val write = next.detail.takeIf { next.kind == WallKind.MATCHDAY && it.isNotEmpty() }
            return listOfNotNull(WallSchedule.whenText(next, zone), write).joinToString(" · ")
        }
    }
}
