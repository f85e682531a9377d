package com.taldeno.gameday.diag

/**
 * The states of a log upload.
 */
sealed interface SendStatus {
    /**
     * Idle is the state before any upload starts.
     */
    data object Idle : SendStatus
    data object Sending : SendStatus
    /**
     * Sent carries the code the server answered with.
     */
    data class Sent(val code: String) : SendStatus
    data object Failed : SendStatus
}
