package com.taldeno.gameday.vod

/**
 * The three things a verdict mark can say. [MAYBE] is an ambiguous
 * match: neither a plain yes nor a plain no.
 */
enum class Verdict { YES, NO, MAYBE }
