@file:JvmName("ProviderTroubleKt")

package com.taldeno.gameday.ui

import com.taldeno.gameday.data.ProviderErrorBody
import com.taldeno.gameday.data.ServerError

/** The answer-pulling, pure: null = say nothing. */
fun providerAnswerOf(error: Throwable, hadPlayed: Boolean = false): ProviderAnswer? =
    ProviderErrorBody.of(error)?.let { ProviderAnswer(said = it.said) }
        ?: if (hadPlayed) null else ServerError.statusOf(error)?.let { ProviderAnswer(status = it) }

/** "error <status>", followed by its meaning when [ServerError] knows one. */
fun errorWords(status: Int): String {
    val meaning = ServerError.meaning(status)
    // 503 with a known meaning M gives "error 503: M". With no meaning it gives just "error 503".
    return "error $status${meaning?.let { ": $it" } ?: ""}"
}

/**
 * A null said adds nothing. Otherwise it appears quoted on its own line.
 */
private fun quoted(said: String?) = said?.let { "\n\"$it\"" } ?: ""
private fun coded(status: Int?) = status?.let { " (error $it)" } ?: ""

/**
 * The live screen: an answer instead of a frozen frame. `status`, when
 * present, is named in plain words (see [errorWords]).
 */
fun providerDownText(said: String?, status: Int? = null) =
    (status?.let { "Your provider's server is down (${errorWords(it)})." }
        ?: "Your provider's server is having a problem.") +
            quoted(said) +
            "\nIt's on their side. Try again in a while  ·  OK to try again, Back to leave"

/** About exactly the stream that just failed; never speaks for the whole provider. */
fun channelErrorText(said: String?, status: Int? = null) =
    "This channel isn't working right now${coded(status)}." + quoted(said) +
            "\n↑ ↓ for other channels, OK to retry."

/** A title is not a channel: there is no neighbour to switch to. */
fun titleErrorText(said: String?, status: Int? = null) =
    "This title won't play right now${coded(status)}." + quoted(said) +
            "\nOK to retry, Back to return."

/**
 * The diagnostic line: what the provider answered, how it was graded and
 * what happens [next].
 */
fun providerErrorLog(
    said: String?,
    verdict: ProviderTrouble.Verdict,
    next: String,
    status: Int? = null
): String {
    // Status wins over said when both are set. With neither, the line reads "with an error".
    val answer = status?.let { "HTTP $it${ServerError.meaning(it)?.let { m -> " ($m)" } ?: ""}" }
        ?: said?.let { "\"$it\"" } ?: "with an error"
    val call = if (verdict == ProviderTrouble.Verdict.SERVER) "a second channel: their server"
    else "this channel so far"
    return "PROVIDER answered $answer instead of the stream ($call), $next"
}

fun providerErrorLog(answer: ProviderAnswer, verdict: ProviderTrouble.Verdict, next: String) =
    providerErrorLog(answer.said, verdict, next, answer.status)

/**
 * Where a failed channel's viewer goes next: the first lineup entry after
 * [from] with a different id, or null if there is none or `canHandOver`
 * refuses it.
 */
fun nextOtherChannel(
    channels: List<Long>,
    from: Int,
    canHandOver: (faultedId: Long, neighbourId: Long) -> Boolean = { _, _ -> true }
): Int? {
    // An out-of-range from yields null instead of throwing.
    val faulted = channels.getOrNull(from) ?: return null
    for (i in from + 1 until channels.size) {
        // Duplicates of the faulted id would only replay the same stream, so they are skipped.
        if (channels[i] == faulted) continue              // the same channel again
        // Only the first different id is offered. If canHandOver refuses it, no later entry is
        // tried. For [7, 7, 9, 4] from 0, the result is 2 or null, never 3.
        return i.takeIf { canHandOver(faulted, channels[i]) }
    }
    return null
}

/**
 * Grades the fault of the channel at [from] and, for a channel-only fault,
 * picks the channel to hand over to.
 */
fun afterErrorAnswer(
    trouble: ProviderTrouble,
    channels: List<Long>,
    from: Int,
    canHandOver: (faultedId: Long, neighbourId: Long) -> Boolean = { _, _ -> true }
): Pair<ProviderTrouble.Verdict, Int?> {
    // Unlike nextOtherChannel, this throws when from is out of range. The fault is recorded before
    // any neighbour is chosen.
    val verdict = trouble.answered(liveKey(channels[from]))
    // A SERVER verdict hands over to nobody.
    return verdict to
    if (verdict == ProviderTrouble.Verdict.CHANNEL) nextOtherChannel(channels, from, canHandOver) else null
}

/**
 * The prefix keeps live-channel keys apart from other stream keys in the same tracker.
 */
fun liveKey(channelId: Long) = "live:$channelId"
