package com.taldeno.gameday.timeshift

/** Recorder-only terms. */
enum class RecorderState { CONNECTING, STREAMING, WAITING, FULL, GAVE_UP, STOPPED }
