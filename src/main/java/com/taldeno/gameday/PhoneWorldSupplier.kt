/*
 * Acts as a function that asks the model for the phone remote's world per call.
 */
package com.taldeno.gameday

import com.taldeno.gameday.remote.HopperWorld

/** The phone remote's world. */
class PhoneWorldSupplier internal constructor(private val model: AppViewModel) : () -> HopperWorld {
    override operator fun invoke(): HopperWorld = model.phoneWorld()
}
