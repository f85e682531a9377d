package com.taldeno.gameday.ui

import com.taldeno.gameday.tracks.translate.MtLanguage
import com.taldeno.gameday.tracks.translate.MtModel

/** Machine-translation state on the TV: the languages, the installed models by key, and the free space. */
data class MtOnTv(val languages: List<MtLanguage>, val installed: Map<String, MtModel>, val free: Long)
