package com.taldeno.gameday.match

/** The sport groups, each with a title and a short label. */
enum class SportGroup(val title: String, val short: String = title) {
    FOOTBALL("Football"),
    CRICKET("Cricket"),
    TENNIS_GOLF("Tennis & Golf"),
    US("US Sports", ""),
    MOTOR("Motor"),
    FIGHTS("Fights"),
    WRESTLING("Wrestling"),
    RUGBY("Rugby Union"),
    AUSTRALIAN("Australian Sports", "Australian"),
    COLLEGE("College"),
}
