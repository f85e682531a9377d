package com.taldeno.gameday.ui

import com.taldeno.gameday.data.Episode
import com.taldeno.gameday.data.VodItem

/** VOD 상세 → 플레이어 한 편분 파라미터. 시리즈 에피소드면 [episode]/[seasonEpisodes] 동반. */
data class VodPlay(
    val item: VodItem,
    val title: String,
    val subtitle: String,
    val url: String,
    val ext: String,
    val startMs: Long,
    val durationMs: Long,                 // 알려진 길이
    val episode: Episode? = null,
    val seasonEpisodes: List<Episode> = emptyList(),
    val notice: String? = null)
