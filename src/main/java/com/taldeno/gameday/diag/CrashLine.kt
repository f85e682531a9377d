package com.taldeno.gameday.diag

/**
 * One crash line as the screen renders it: its text, what Send shares for it
 * (null when nothing) and whether it shows actions.
 */
data class CrashLine(val text: String, val send: String?, val actions: Boolean)
