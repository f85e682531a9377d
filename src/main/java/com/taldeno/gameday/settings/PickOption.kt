/*
 * Pairs a picker's stored key, possibly null, with its label.
 */
package com.taldeno.gameday.settings

data class PickOption(val key: String?, val label: String)
