package com.taldeno.gameday.ui

import com.taldeno.gameday.data.VodItem
import com.taldeno.gameday.data.VodTitle

/** A picked library entry and the title it matched, if any. */
internal class HeroPick(
    val item: VodItem,
    val title: VodTitle?,
    val likely: Boolean = false,
)
