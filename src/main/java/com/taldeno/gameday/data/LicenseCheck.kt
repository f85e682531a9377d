package com.taldeno.gameday.data

/** What Gumroad told us about a key. */
data class LicenseCheck(
    val ok: Boolean,
    val uses: Int = 0,
    val variants: String = "",
    val refunded: Boolean = false,
    val chargebacked: Boolean = false,
    val disputed: Boolean = false,
    val message: String? = null,
)
