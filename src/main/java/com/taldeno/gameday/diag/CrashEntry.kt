package com.taldeno.gameday.diag

/** One saved crash file: its name and text, as a report carries it. */
data class CrashEntry(val name: String, val text: String)
