/*
 * Pairs a country's code and name with an integer channels count.
 */
package com.taldeno.gameday

data class Country(val code: String, val name: String, val channels: Int)
