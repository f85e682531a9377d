package com.taldeno.gameday.data

/** Outcome of a license activation: Activated carries a plan and TooManyTvs carries a plan and the device limit. */
sealed interface ActivationOutcome {
    data class Activated(val plan: ProPlan) : ActivationOutcome
    data class TooManyTvs(val plan: ProPlan, val limit: Int) : ActivationOutcome
    /**
     * The message is optional and may be null.
     */
    data class NotFound(val message: String?) : ActivationOutcome
    /**
     * Revoked and Offline carry no data and are compared by identity.
     */
    data object Revoked : ActivationOutcome
    // Device/time trouble during a license decision, distinct from "not recognised".
    data object Offline : ActivationOutcome
}
