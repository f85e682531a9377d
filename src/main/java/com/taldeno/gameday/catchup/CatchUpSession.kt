package com.taldeno.gameday.catchup

import com.taldeno.gameday.data.Creds
import com.taldeno.gameday.data.ServerClock
import com.taldeno.gameday.data.TimeshiftForm
import java.time.Instant
import java.time.ZoneId

/**
 * One continuous catch-up run over the server's timeshift.
 *
 * [cursor] decides each request.
 */
data class CatchUpSession(
    val streamId: Long,
    val zone: ZoneId,
    val title: String,
    /** Epoch origin of the viewed programme. */
    val origin: Instant,
    val cursor: TimeshiftCursor,
    val form: TimeshiftForm,
    /** Whether the one other-form retry has been used. */
    val triedOtherForm: Boolean = false,
) {
    val request: TimeshiftRequest get() = cursor.request

    fun url(creds: Creds, hls: Boolean): String =
        creds.timeshiftUrl(streamId, request.start, request.minutes, zone,
            if (hls) "m3u8" else "ts", form)

    /**
     * The load line. Once the run has started (`at > 0`) every block logs the
     * same ch and start; the advancing `at=` shows the rollover.
     */
    fun logLine(hls: Boolean): String {
        // The start is formatted in the server's zone, not the device's.
        val start = ServerClock.startString(request.start, zone)
        val dur = request.minutes
        val at = request.offsetMs
        return "CATCHUP LOAD ch=$streamId start=$start dur=$dur" +
            (if (at > 0) " at=+${CatchUp.clock(request.offsetMs)}" else "") +
            (if (form != TimeshiftForm.PATH) " php" else "") +
            (if (hls) " hls" else "")
    }

    /**
     * The other-form retry for a 404/400, tried once.
     */
    fun afterHttpError(code: Int?): CatchUpSession? {
        // A null code, or any code other than 404/400, gets no retry. Once the retry has been
        // used, further errors end the run.
        if ((code != 404 && code != 400) || triedOtherForm) return null
        // Swapping the form and setting the flag in one copy keeps the retry to one per session.
        return copy(
            form = if (form == TimeshiftForm.PATH) TimeshiftForm.PHP else TimeshiftForm.PATH,
            triedOtherForm = true,
        )
    }
}
