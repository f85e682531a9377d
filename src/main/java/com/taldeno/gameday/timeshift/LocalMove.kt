/*
 * Committed cursor result: seek behind live, return live, or stay.
 */
package com.taldeno.gameday.timeshift

sealed interface LocalMove {
    data class Seek(val behindMs: Long) : LocalMove
    data object Live : LocalMove
    data object Stay : LocalMove
}
