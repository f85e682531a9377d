package com.taldeno.gameday.ui

/**
 * How a badge renders: [Plain], [Live] or [RedZone].
 */
enum class BadgeStyle { Plain, Live, RedZone }
