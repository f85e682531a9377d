package com.taldeno.gameday

import com.taldeno.gameday.ui.Notice

/** Passes each notice on to App's local `notifyPhone`. */
internal class HopperNotify(notifyPhone: (Notice) -> Unit) : (Notice) -> Unit by notifyPhone
