package com.taldeno.gameday.hopper

/**
 * The shelf-nudge modes; [next] cycles through them in order, and [of] falls back
 * to [NUDGE] for an unknown name.
 */
enum class NudgeMode(val label: String) {
    NUDGE("Nudge me"),
    AUTO_HOP("Hop to my teams"),
    OFF("Off");

    /**
     * Wraps around: OFF.next() is NUDGE.
     */
    fun next(): NudgeMode = entries[(ordinal + 1) % entries.size]

    companion object {
        /**
         * A null or unknown saved name falls back to NUDGE.
         */
        fun of(name: String?): NudgeMode = entries.find { it.name == name } ?: NUDGE
    }
}
