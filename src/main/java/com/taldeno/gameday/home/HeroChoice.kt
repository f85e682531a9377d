package com.taldeno.gameday.home

/** What the hero shows, and the rule that put it there. The rule is the *why*. */
data class HeroChoice(val rule: HeroRule, val key: String)
