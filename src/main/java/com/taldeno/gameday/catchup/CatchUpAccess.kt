package com.taldeno.gameday.catchup

import com.taldeno.gameday.data.TimeshiftForm
import java.time.ZoneId

/** How the session reaches the outside world, injected by the caller. */
class CatchUpAccess(
    /** The server's zone. */
    val zone: suspend () -> ZoneId,
    /** The timeshift form currently in use. */
    val form: () -> TimeshiftForm,
    /** Remembers a form to use from now on. */
    val saveForm: (TimeshiftForm) -> Unit,
)
