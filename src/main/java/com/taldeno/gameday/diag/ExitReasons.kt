package com.taldeno.gameday.diag

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import java.time.Instant

/**
 * Reads [ActivityManager.getHistoricalProcessExitReasons] so a process death that never reaches the JVM handler
 * (native/signal death, low-memory kill, ANR) still shows up in the next report.
 * API 30+; older devices get an empty list.
 */
object ExitReasons {
    /**
     * This is the default max count passed to the system query, which lists the newest exits
     * first.
     */
    const val MAX = 5
    const val TRACE_LINES = 80
    /**
     * Applied after the line cut, so 80 very long lines still stop at 8000 characters.
     */
    const val TRACE_CHARS = 8000

    fun recent(context: Context, max: Int = MAX): List<ExitEntry> {
        // ApplicationExitInfo exists only from API 30, so the check must precede any reference to
        // it.
        if (Build.VERSION.SDK_INT < 30) return emptyList()
        val am = context.getSystemService(ActivityManager::class.java) ?: return emptyList()
        // A failing system call is treated the same as having no history.
        val raw = runCatching { am.getHistoricalProcessExitReasons(context.packageName, 0, max) }.getOrNull() ?: return emptyList()
        return raw.map { info ->
            ExitEntry(
                at = Instant.ofEpochMilli(info.timestamp),
                reason = reasonName(info.reason),
                status = info.status,
                importance = info.importance,
                pssKb = info.pss,
                rssKb = info.rss,
                description = info.description,
                // The ANR "trace" is a stream, only readable on ANR, and only the first
                // TRACE_LINES lines, so we never load a multi-megabyte thread dump wholesale.
                trace = if (info.reason == ApplicationExitInfo.REASON_ANR) {
                    // Any read failure or missing stream leaves trace null, so one bad ANR record
                    // does not drop the other exits.
                    runCatching { info.traceInputStream?.bufferedReader()?.use { traceStart(it.lineSequence()) } }.getOrNull()
                } else null,
            )
        }
    }

    /** The first [TRACE_LINES] lines joined by newlines, capped at [TRACE_CHARS] characters. */
    fun traceStart(lines: Sequence<String>): String =
        lines.take(TRACE_LINES).joinToString("\n").take(TRACE_CHARS)

    /**
     * Unlisted codes, such as ones added in later API levels, keep their number, e.g. 99 becomes
     * "REASON_99".
     */
    fun reasonName(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_CRASH -> "CRASH"                    // uncaught Java/Kotlin
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"      // SIGSEGV etc
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
        ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
        ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
        ApplicationExitInfo.REASON_OTHER -> "OTHER"
        ApplicationExitInfo.REASON_FREEZER -> "FREEZER"
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "PACKAGE_STATE_CHANGE"
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "PACKAGE_UPDATED"
        ApplicationExitInfo.REASON_UNKNOWN -> "UNKNOWN"
        else -> "REASON_$reason"
    }
}
