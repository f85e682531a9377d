/*
 * Four date-order choices; DMY puts the day first and MDY the month first.
 */
package com.taldeno.gameday.naming

enum class DateOrder {
    LEGACY, DMY, MDY, BOTH
}
