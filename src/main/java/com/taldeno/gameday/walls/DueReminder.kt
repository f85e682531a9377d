package com.taldeno.gameday.walls

/** A due reminder paired with its event's kind, name and date. */
data class DueReminder(val reminder: Reminder, val kind: WallKind, val name: String, val date: WallDate?, val live: Boolean)
