package com.taldeno.gameday.ui

import android.content.Context
import com.taldeno.gameday.timeshift.Disk
import java.io.File

// Free bytes available for the timeshift cache directory.
internal suspend fun freeTimeshiftBytes(context: Context): Long {
    // The path is built under the app cache dir, so the system may clear this directory.
    return Disk.freeBytes(File(context.cacheDir, "timeshift"));
}
