package com.taldeno.gameday.ui

/** Why a watch stopped being watchable. */
enum class Stall(val label: String) {
    /**
     * Labels are display text; the enum order plays no part in detection.
     */
    BUFFERING("stuck buffering"),
    STOPPED("stopped advancing"),
    FROZEN("picture frozen"),
    DROPPED("connection dropped"),
    ENDED("stream ended"),
    MANUAL("reload pressed"),
}
