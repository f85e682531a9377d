package com.taldeno.gameday.data

/** The ways to be Pro, with the number of seats each one covers. */
enum class ProPlan(val seats: Int, val label: String) {
    /**
     * Three seats; the label is what the screen shows for this plan.
     */
    PRO(3, "Pro"),
}
