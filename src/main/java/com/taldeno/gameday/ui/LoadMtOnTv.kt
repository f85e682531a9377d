package com.taldeno.gameday.ui

import android.content.Context
import com.taldeno.gameday.tracks.translate.TranslatedSubs

// Read on-device facts into plain values — installed model, free storage.
internal suspend fun loadMtOnTv(context: Context): MtOnTv {
  val languages = TranslatedSubs.languages(context)
  // Languages with no installed model are left out of the map, so a missing key means nothing is
  // installed.
  val models = languages.mapNotNull { lang ->
    TranslatedSubs.store(context, lang).installed()?.let { lang.code to it }
  }.toMap()
  return MtOnTv(languages, models, TranslatedSubs.freeBytes(context))
}
