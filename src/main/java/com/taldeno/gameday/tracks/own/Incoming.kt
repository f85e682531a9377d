package com.taldeno.gameday.tracks.own

/** One incoming file with its content, modification time and folders. */
class Incoming(val name: String, val bytes: ByteArray, val modified: Long = 0L, val folders: List<String> = emptyList())
