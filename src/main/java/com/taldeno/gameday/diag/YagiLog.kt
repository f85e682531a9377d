/*
 * Sends info and warning lines both into the shared LogBuffer, tagged 'I' or 'W', and to Android's
 * logcat.
 */
package com.taldeno.gameday.diag

import android.util.Log

/** The app's log: every line goes to logcat and to the in-memory [buffer] that crash files and log reports read. */
object YagiLog {
    val buffer = LogBuffer()

    fun i(tag: String, msg: String) {
        buffer.add('I', tag, msg)
        Log.i(tag, msg)
    }

    fun w(tag: String, msg: String) {
        buffer.add('W', tag, msg)
        Log.w(tag, msg)
    }
}
