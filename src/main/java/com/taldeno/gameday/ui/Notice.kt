package com.taldeno.gameday.ui

/**
 * One notice, split into the main sentence and any secondary half (after `"  ·  "`), if present.
 */
data class Notice(val text: String, val kind: NoticeKind = NoticeKind.System) {
    /**
     * Text with no separator is returned whole as the main part.
     */
    val main: String get() = text.substringBefore("  ·  ")
    /**
     * An empty tail after the separator counts as absent, giving null.
     */
    val secondary: String? get() = text.substringAfter("  ·  ", "").ifEmpty { null }
}
