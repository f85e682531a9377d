package com.taldeno.gameday.diag

import java.io.File

/**
 * Installs above whatever Thread.UncaughtExceptionHandler was there before and
 * hands every crash on to it after writing it to disk.
 */
class CrashHandler(
    private val dir: File,
    private val previous: Thread.UncaughtExceptionHandler?,
    private val lines: () -> List<String> = { YagiLog.buffer.last(CrashFiles.LINES) },
    private val clock: () -> Long = System::currentTimeMillis,
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(t: Thread, e: Throwable) {
        // A handler that crashes here kills the app with no further trace, so it
        // must not throw.
        try {
            // write already returns null instead of throwing; this catch also covers lines() and
            // clock().
            CrashFiles.write(
                dir,
                clock(),
                t.name,
                e,
                lines(),
                LogScrub.secrets,
            )
        } catch (ignored: Throwable) {
            // Nowhere to put it. Still hand over to the original, below.
        }
        // Handing over after the write lets the default behaviour still end the process once the
        // file is on disk.
        previous?.uncaughtException(t, e)
    }

    companion object {
        /** Idempotent: installing twice must not chain the handler onto itself. */
        fun install(dir: File) {
            val current = Thread.getDefaultUncaughtExceptionHandler()
            // A second install would wrap the existing handler, writing each crash twice.
            if (current is CrashHandler) return
            Thread.setDefaultUncaughtExceptionHandler(CrashHandler(dir, current))
        }
    }
}
