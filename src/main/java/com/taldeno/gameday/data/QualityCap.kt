package com.taldeno.gameday.data

/** User cap on stream quality; [top] is the highest tier allowed. */
enum class QualityCap(val label: String, val top: Quality) {
    BEST("Best", Quality.UHD),
    HD("", Quality.HD),
    DATA_SAVER("Data saver (SD)", Quality.SD),
}
