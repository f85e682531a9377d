package com.taldeno.gameday.data

import com.taldeno.gameday.naming.NamingProfile

/**
 * Process-wide active naming profile. Defaults to RICK. @Volatile keeps cross-thread visibility
 * without a lock.
 */
object ActiveProfile {
    /**
     * Reads and writes are not atomic across multiple steps, so only single assignments are safe
     * without a lock.
     */
    @Volatile var current: NamingProfile = NamingProfile.RICK
}
