package com.taldeno.gameday.data

/** Stream quality tiers, lowest first. */
enum class Quality(val label: String) {
    SD(""),
    HD(""),
    UHD(""),
}
