package com.taldeno.gameday.ui

/**
 * What the card says about a slow stream: the measured rate [window], whether a lower stream was
 * tried, and the network result.
 */
data class SlowCard(
    val window: RateWindow?,
    val lowerTried: Boolean,
    val net: NetResult? = null,
    val silent: Boolean = false,
) {
    /**
     * A silent card has no measured rate, so it asks for a fixed 6000 kbps; any other card without
     * a window needs nothing known.
     */
    val neededKbps: Long? get() = window?.neededKbps ?: if (silent) 6000L else null
    fun text(what: String) = if (silent) silentText(net) else slowStreamText(window, what, lowerTried, net)

    /**
     * What the card says while a retry is running or waiting: the retry's line is added.
     * Without an active retry this is [text].
     */
    fun text(what: String, retry: SlowRetry): String {
        // An inactive retry adds no line, so the card reads the same as the plain text.
        if (!retry.active) return text(what)
        return if (silent) silentText(net, slowRetryLine(retry))
        else slowStreamText(window, what, lowerTried, net, slowRetryLine(retry))
    }

    /**
     * SILENT is the one shared silent value; it carries no network result.
     */
    companion object {
        /** The silent card: no rate window and no lower stream tried. */
        val SILENT = SlowCard(null, false, silent = true)
    }
}
