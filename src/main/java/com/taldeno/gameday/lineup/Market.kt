package com.taldeno.gameday.lineup

/** A US local market: its key, display name, how many stations air in it and their networks. */
data class Market(val key: String, val name: String, val stations: Int, val affiliates: List<String>)
