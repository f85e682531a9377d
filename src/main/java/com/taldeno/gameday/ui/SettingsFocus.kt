package com.taldeno.gameday.ui

/** The controls of the settings screen that can hold focus. */
enum class SettingsFocus { TOP, TEAMS, COUNTRIES, MARKET, LEAGUES, F1_DRIVER }
