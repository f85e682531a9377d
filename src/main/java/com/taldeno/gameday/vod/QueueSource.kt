/*
 * Declares a closed set of four queue source values.
 */
package com.taldeno.gameday.vod

/**
 * Reordering these constants changes their ordinal values.
 */
enum class QueueSource { CONTINUE, MY_LIST, ROWS, BROWSED }
