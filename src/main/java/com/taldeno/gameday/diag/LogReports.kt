package com.taldeno.gameday.diag

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val CRASHED = "Yagi closed unexpectedly last time  \u00b7"

/** The one-line text for a report's state, or null when idle. */
fun sendLine(s: SendStatus): String? = when (s) {
    SendStatus.Idle -> null
    SendStatus.Sending -> "Sending\u2026"
    is SendStatus.Sent -> "Sent \u00b7 code " + s.code + " \u00b7 for help, email it to help@support.example"
    SendStatus.Failed -> "Couldn't send. Try again later"
}

/** The banner's state, or null when there is nothing to show. */
fun crashLine(offered: Boolean, fromHome: Boolean, status: SendStatus): CrashLine? = when {
    // A successful send started from the banner stays visible even after offered turns false, so
    // the code is still shown.
    fromHome && status is SendStatus.Sent -> CrashLine(sendLine(status)!!, null, false)
    !offered -> null
    // Any in-flight send keeps the banner up with a disabled-looking label, whichever screen
    // started it.
    status == SendStatus.Sending -> CrashLine(CRASHED, "Sending\u2026", true)
    // A failed banner send replaces the crash text with the error but keeps the button so the user
    // can retry.
    fromHome && status == SendStatus.Failed -> CrashLine(sendLine(status)!!, "Send report", true)
    else -> CrashLine(CRASHED, "Send report", true)
}

class LogReports(
    private val dir: File,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val post: suspend (kind: String, files: List<File>) -> String?,
) {
    var status by mutableStateOf<SendStatus>(SendStatus.Idle)
        private set
    /** A crash is on disk and not yet dismissed — drives the home banner. */
    var offered by mutableStateOf(false)
        private set
    // Whether the home banner, rather than Settings, is driving the current send.
    private var fromHome by mutableStateOf(false)

    /** The banner's state, derived from [offered], [fromHome], and [status]. */
    val crashLine: CrashLine? get() = crashLine(offered, fromHome, status)

    /** Checks the disk for crash files not yet seen. */
    fun load() {
        scope.launch {
            offered = withContext(io) { CrashFiles.unseen(dir).isNotEmpty() }
        }
    }

    fun send(fromHome: Boolean) {
        // Only one send runs at a time; a second tap while sending is ignored.
        if (status == SendStatus.Sending) return
        this.fromHome = fromHome
        status = SendStatus.Sending
        scope.launch {
            val files = withContext(io) { CrashFiles.all(dir) }
            // A thrown exception and a null code are both treated as failure, leaving offered and
            // the files untouched.
            val code = runCatching { post(if (fromHome) "crash" else "logs", files) }.getOrNull()
            if (code == null) {
                status = SendStatus.Failed
                return@launch
            }
            // Files are marked sent only after the post returns a code, so a failed send can be
            // retried with the same files.
            withContext(io) { CrashFiles.sent(files) }
            offered = false
            status = SendStatus.Sent(code)
        }
    }

    fun dismiss() {
        offered = false
        // The banner hides at once; the disk write follows on the io dispatcher.
        scope.launch(io) { CrashFiles.dismiss(dir) }
    }
}
