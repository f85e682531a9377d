/*
 * Holds an optional provider message and an optional status code, both null by default.
 */
package com.taldeno.gameday.ui

data class ProviderAnswer(val said: String? = null, val status: Int? = null)
