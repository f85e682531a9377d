package com.taldeno.gameday.catchup

/**
 * Why a live channel cannot offer a timeshift replay.
 */
enum class RestartReason(val word: String) {
    /**
     * The word is the fixed text form of each reason; keep it unchanged.
     */
    OK("ok"),
    NO_ARCHIVE_COPY("no-archive-copy"),
    NO_GUIDE("no-guide"),
    TOO_NEW("too-new"),
    OUTSIDE_WINDOW("outside-window"),
    ENDED("ended"),
}
