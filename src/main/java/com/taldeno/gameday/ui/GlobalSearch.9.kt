package com.taldeno.gameday.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.taldeno.gameday.data.VodItem
import kotlin.collections.joinToString

// ---- 4. 影片结果：封面卡片 ----
private val POSTER_W = 96.dp
private val POSTER_H = 144.dp

@Composable
private fun TitleResult(
    item: VodItem, query: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(8.dp)
    // The column is as wide as the poster, so the title and meta lines below wrap to the card's
    // width.
    Column(modifier.width(POSTER_W)) {
        Surface(
            onClick = onClick,
            modifier = Modifier.size(POSTER_W, POSTER_H),
            shape = ClickableSurfaceDefaults.shape(shape),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = Palette.card,
                focusedContainerColor = Palette.card
            ),
            scale = ClickableSurfaceDefaults.scale(focusedScale = 1.08f),
            // 聚焦时描边
            border = ClickableSurfaceDefaults.border(
                focusedBorder = Border(
                    border = BorderStroke(3.dp, Palette.text),
                    shape = shape
                )
            )
        ) {
            Box(Modifier.fillMaxSize()) {
                // 封面加载前/失败时显示的标题占位
                Text(
                    text = item.title, color = Palette.dim, fontSize = 12.sp,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(8.dp)
                )
                // The image is drawn after the title text so it covers the placeholder once
                // loaded; if it fails or is still loading, the text shows through.
                AsyncImage(
                    model = item.poster, contentDescription = item.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Matched(item.title, query, fontSize = 11.sp, color = Palette.text)
        // A missing year or rating is dropped, for example year "2021" with rating 8.0 gives "2021
        // ·  ★ 8.0". If both are null, the line is empty.
        val meta = listOfNotNull(item.year, item.rating?.let { "★ %.1f".format(it) })
            .joinToString("  ·  ")
        Text(meta, color = Palette.dim, fontSize = 10.sp, maxLines = 1)
    }
}


@Composable
private fun MicMark(
    size: Dp,
    modifier: Modifier = Modifier,
    color: Color = LocalContentColor.current
) {
    Canvas(modifier.size(size)) {
        // All coordinates are fractions of the shorter side, so the icon stays square and fits
        // inside a non-square canvas.
        val w = this.size.minDimension
        // The stroke is one eighth of the side but at least 1.5dp. For example, an 8dp icon would
        // get 1dp, so it is raised to 1.5dp.
        val stroke = (w / 8f).coerceAtLeast(1.5.dp.toPx())
        val round = Stroke(width = stroke, cap = StrokeCap.Round)
        // 拾音头（胶囊）
        drawRoundRect(
            color, topLeft = Offset(w * 0.36f, w * 0.06f),
            size = Size(w * 0.28f, w * 0.50f), cornerRadius = CornerRadius(w * 0.14f)
        )
        // 支架（半圆弧）
        drawArc(
            color, startAngle = 0f, sweepAngle = 180f, useCenter = false,
            topLeft = Offset(w * 0.22f, w * 0.26f), size = Size(w * 0.56f, w * 0.46f),
            style = round
        )
        // 立杆
        drawLine(color, Offset(w * 0.50f, w * 0.72f), Offset(w * 0.50f, w * 0.92f), stroke, StrokeCap.Round)
    }
}
