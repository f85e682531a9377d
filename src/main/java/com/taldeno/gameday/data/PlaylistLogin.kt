package com.taldeno.gameday.data

/** [toString] reports only the host of [url], so credentials in the url stay out of logs. */
data class PlaylistLogin(val url: String, val epg: String = "") {
  override fun toString(): String = "PlaylistLogin(host=${ProviderLink.host(url)}, guide=${epg.isNotBlank()})"
}
