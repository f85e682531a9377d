package com.taldeno.gameday.settings

/** Where Back goes from a setting. */
enum class SettingsBack { TO_CATEGORIES, LEAVE }
