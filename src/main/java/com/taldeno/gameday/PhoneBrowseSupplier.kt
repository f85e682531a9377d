/*
 * Supplies the phone remote's browse world by asking the model anew on each call.
 */
package com.taldeno.gameday

import com.taldeno.gameday.remote.PhoneWorld

/** The phone remote's browse world. */
class PhoneBrowseSupplier internal constructor(private val model: AppViewModel) : () -> PhoneWorld {
    override operator fun invoke(): PhoneWorld = model.phoneBrowse()
}
