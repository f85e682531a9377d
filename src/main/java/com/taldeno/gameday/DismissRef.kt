/*
 * Invoking with no arguments calls dismiss on the held LogReports.
 */
package com.taldeno.gameday

import com.taldeno.gameday.diag.LogReports

private class DismissRef(private val receiver: LogReports) {

    operator fun invoke() {
        receiver.dismiss()
    }

}
