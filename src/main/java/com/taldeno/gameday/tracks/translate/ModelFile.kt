package com.taldeno.gameday.tracks.translate

import kotlinx.serialization.Serializable

/**
 * 模型包中的一个文件。
 *
 * [path] 是相对路径，由 [url] 拼接在给定前缀之后；[source] 可省略（null）。
 */
@Serializable
data class ModelFile(
    val name: String,
    val type: String,
    val size: Long,
    val sha256: String,
    val path: String,
    val source: String? = null
) {
    /** 该文件的下载地址：按 [base] 拼接相对 [path]。 */
    fun url(base: String): String =
        base + path
}
