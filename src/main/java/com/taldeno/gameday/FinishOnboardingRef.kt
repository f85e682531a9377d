/*
 * Wraps an AppViewModel as a no-argument function that calls finishOnboarding.
 */
package com.taldeno.gameday


private class FinishOnboardingRef(private val receiver: AppViewModel) : () -> Unit {
    override fun invoke() = receiver.finishOnboarding()
}
