package com.taldeno.gameday.hopper

/** The score ticker's visibility rule. */
enum class TickerMode(val label: String) {
    OFF("Off"),
    SPORTS("Sports only"),
    ALWAYS("Always");

    /**
     * Cycles in declaration order and wraps, e.g. ALWAYS goes to OFF.
     */
    fun next(): TickerMode = entries[(ordinal + 1) % entries.size]

    /** Whether the ticker should show, given whether the content is [sports]. */
    fun shows(sports: Boolean): Boolean =
        this == ALWAYS || (this == SPORTS && sports)

    companion object {
        // Null or an unknown name falls back to OFF, so a missing setting hides the ticker.
        fun of(name: String?): TickerMode = entries.find { it.name == name } ?: OFF
    }
}
