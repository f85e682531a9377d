/*
 * Declares seven TV section kinds as plain constants, without fields or behavior.
 */
package com.taldeno.gameday.lineup

enum class TvSection {
    NETWORK,
    LOCAL,
    NATIONAL_FEED,
    MORE_SERVICE,
    MORE_LOOP,
    MORE_OTHER,
    EVENT,
}
