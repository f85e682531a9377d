package com.taldeno.gameday.lineup

/**
 * Per-channel quick-filter vocabulary; [label] is the display text.
 */
enum class Genre(val label: String) {
    NEWS("News"), SPORTS("Sports"), MOVIES("Movies"), ENTERTAINMENT("Entertainment"),
    KIDS("Kids"), DOCS("Docs"), MUSIC("Music");
}
