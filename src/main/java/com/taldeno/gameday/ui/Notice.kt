/*
 * Draws notices: a `Notice` splits its text at the first `"  ·  "` into a main part and an
 * optional secondary part, and a `NoticeKind` chooses both the mark style (through `mark()`) and
 * whether the entrance animation plays (through `alert`). `NoticePill`, `NoticeCard`,
 * `NoticeLine`, `TagPill` and `Badge` each build a row from the `smoke` surface or a plain pill
 * background, a `NoticeMark` and text. The entrance animation runs only for Urgent and Score, and
 * only when the system animator duration scale is not 0. `AppNoticeHost` shows the notice held in
 * `AppNotice.shown` and clears it after its `ms`, unless another notice has replaced it by then.
 */
package com.taldeno.gameday.ui

import android.content.ContentResolver
import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.taldeno.gameday.ui.NoticeKind.Busy
import com.taldeno.gameday.ui.NoticeKind.Score
import com.taldeno.gameday.ui.NoticeKind.Success
import com.taldeno.gameday.ui.NoticeKind.System
import com.taldeno.gameday.ui.NoticeKind.Urgent
import kotlinx.coroutines.delay

/**
 * One notice, split into the main sentence and any secondary half (after `"  ·  "`), if present.
 */
data class Notice(val text: String, val kind: NoticeKind = NoticeKind.System) {
    /**
     * If the separator is missing, `substringBefore` returns the whole text. For example, "Goal  ·
     * 2-1" gives main "Goal".
     */
    val main: String get() = text.substringBefore("  ·  ")
    /**
     * Only the first separator splits the text, so later separators stay inside `secondary`. A
     * missing separator and a trailing separator both give null.
     */
    val secondary: String? get() = text.substringAfter("  ·  ", "").ifEmpty { null }
}

// ── Unified notice layer ──

private const val ENTER_MS = 150 // 入场动画时长

/** 主文与副文之间的分隔符。 */
const val NOTICE_SEP = "  ·  "

/**
 * The 50 is a percentage of the corner, so this gives round ends at any height.
 */
private val PillShape = RoundedCornerShape(50) // 胶囊形

/** 告警类（Urgent / Score）：入场动画只对它们播放。 */
val NoticeKind.alert: Boolean get() = this is Urgent || this is Score

/** 语义 → 标记样式。 */
fun NoticeKind.mark(): MarkStyle = when (this) {
    is Score -> MarkStyle(fill = teamColor, ring = Palette.text)
    // Only Score sets a ring; `NoticeMark` draws its fill smaller, so the ring shows as an outline
    // around the team colour.
    Urgent -> MarkStyle(fill = Palette.error)
    Success -> MarkStyle(fill = Palette.live)
    System -> MarkStyle(hollow = Palette.dim)
    // Setting the spinner flag makes `NoticeMark` draw `Spinner` instead of a dot.
    Busy -> MarkStyle(spinner = true)
}

/** 浮材外壳：可选柔阴影 + 裁切 + 底色 + 1dp 细边；corner 为空时为胶囊形。 */
fun Modifier.smoke(corner: androidx.compose.ui.unit.Dp? = null, shadow: Boolean = true, fill: Color = Palette.smoke): Modifier {
    val shape = corner?.let { RoundedCornerShape(it) } ?: PillShape
    // The shadow is drawn behind before the clip, so the rings can reach outside the bounds. The
    // clip comes before the background so the fill follows the shape, and the border uses the same
    // shape.
    return (if (shadow) softShadow(corner) else this).clip(shape).background(fill).border(1.dp, Palette.hairline, shape)
}

private const val SHADOW_RINGS = 6 // 柔阴影环数

/** 柔阴影：逐环向外扩 2dp 的描边圆角矩形，越外越淡。 */
private fun Modifier.softShadow(corner: androidx.compose.ui.unit.Dp?): Modifier = drawBehind {
    val step = 2.dp.toPx()
    // With no corner, the radius is half the shorter side, which matches the pill.
    val base = corner?.toPx() ?: (size.minDimension / 2f) // 无 corner 时按胶囊半径
    repeat(SHADOW_RINGS) { i ->
        val expand = step * (i + 1) - step / 2f
        // This gives 0.16 at i=0 and falls to about 0.027 at i=5.
        val alpha = (1f - i / SHADOW_RINGS.toFloat()) * 0.16f // 0.16 起逐环递减
        drawRoundRect(
            color = Color.Black.copy(alpha = alpha),
            topLeft = Offset(-expand, -expand),
            size = Size(size.width + 2 * expand, size.height + 2 * expand),
            cornerRadius = CornerRadius(base + expand),
            style = Stroke(step),
        )
    }
}

/** 系统「动画时长缩放」为 0 时视为关闭动画；读取失败按开启处理。 */
@Composable
fun animationsOff(): Boolean {
    val resolver: ContentResolver = LocalContext.current.contentResolver
    // Keyed on the resolver, so the setting is read once, not on every recomposition.
    return remember(resolver) {
        // Any exception yields false, which means animations stay on.
        runCatching { Settings.Global.getFloat(resolver, "animator_duration_scale", 1f) == 0f }.getOrDefault(false)
    }
}

/** 入场：key 变化时重播；非告警或关闭动画时直接为终态。 */
@Composable
private fun entrance(alert: Boolean, key: Any?): Modifier {
    val off = animationsOff()
    // A new key creates a new Animatable. It starts at 0 only for alerts when animations are on;
    // otherwise it starts at 1, so `animateTo(1f)` finishes at once.
    val p = remember(key) { Animatable(if (alert && !off) 0f else 1f) }
    // Keyed on `p`, so the effect restarts exactly when the key makes a new Animatable.
    LaunchedEffect(p) { p.animateTo(1f, tween(ENTER_MS, easing = FastOutSlowInEasing)) }
    return Modifier.graphicsLayer {
        alpha = p.value
        // At p=0 the content sits 10dp higher and fully transparent, and slides down into place as
        // p reaches 1.
        translationY = (1f - p.value) * -10.dp.toPx()
    }
}

// ── 标记 ──

private val MarkSize = 9.dp

/** 语义标记（ring + fill / hollow / spinner）；调用方只定尺寸。 */
@Composable
fun NoticeMark(kind: NoticeKind, modifier: Modifier = Modifier, dim: Dp = MarkSize) {
    val m = kind.mark()
    // The spinner is drawn 1dp larger than `dim`; the Canvas path below is skipped.
    if (m.spinner) return Spinner(modifier, dim + 1.dp) // 加载圈比圆点大 1dp
    Canvas(modifier.size(dim)) {
        val r = size.minDimension / 2f
        val c = Offset(size.width / 2f, size.height / 2f)
        val w = 1.5.dp.toPx()
        m.ring?.let { drawCircle(it, r, c) }
        // With a ring, the fill radius is reduced by the stroke width, leaving a 1.5dp ring
        // visible.
        m.fill?.let { drawCircle(it, if (m.ring != null) r - w else r, c) }
        // The stroke is centred half a width inward, so its outer edge stays inside the canvas.
        m.hollow?.let { drawCircle(it, r - w / 2f, c, style = Stroke(w)) }
    }
}

/** 加载圈：底环 + 旋转弧；关闭动画时静止。 */
@Composable
private fun Spinner(modifier: Modifier, dim: Dp) {
    val off = animationsOff()
    // When animations are off, no transition is created and the arc stays still.
    val angle = if (off) null else rememberInfiniteTransition(label = "spin")
        .animateFloat(0f, 360f, infiniteRepeatable(tween(1000, easing = LinearEasing)), label = "turn")
    Canvas(modifier.size(dim)) {
        val w = 1.5.dp.toPx()
        val half = Offset(w / 2f, w / 2f)
        // Insetting by half the stroke keeps both arcs inside the canvas.
        val wrap = Size(size.width - w, size.height - w)
        drawArc(Palette.paper30, 0f, 360f, false, half, wrap, style = Stroke(w))
        // A 100° arc that starts at 12 o'clock (−90°) when the angle is 0, and turns once every
        // 1000ms at a constant rate.
        drawArc(Palette.text, (angle?.value ?: 0f) - 90f, 100f, false, half, wrap,
            style = Stroke(width = w, cap = StrokeCap.Round))
    }
}

// ── 外壳 ──

/**
 * 通知 pill：标记 + 主文（有副文时以分隔符接在同一行）。
 * content 不为空时替换内建 NoticeMark。
 */
@Composable
fun NoticePill(kind: NoticeKind, text: String, modifier: Modifier = Modifier, secondary: String? = null, content: (@Composable () -> Unit)? = null, highlighted: Boolean = false) {
    // The key combines the text and the secondary part, so changing either one replays the
    // entrance. Padding is applied after `smoke`, so it falls inside the surface.
    Row(modifier.then(entrance(kind.alert, text + secondary)).widthIn(max = 760.dp)
        .smoke(fill = if (highlighted) Palette.panel else Palette.smoke) // notice-highlighted
        .padding(start = 14.dp, top = 9.dp, end = 18.dp, bottom = 9.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // A caller-supplied `content` takes the mark's place.
        if (content != null) content() else NoticeMark(kind)
        Text(buildAnnotatedString {
            append(text)
            // The secondary part follows the separator in a lighter colour and normal weight. The
            // whole line is cut with an ellipsis.
            if (!secondary.isNullOrEmpty()) withStyle(SpanStyle(color = Palette.paper72, fontWeight = FontWeight.Normal)) { append(NOTICE_SEP); append(secondary) }
        }, color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun NoticePill(notice: Notice, modifier: Modifier = Modifier, highlighted: Boolean = false) = NoticePill(notice.kind, notice.main, modifier, notice.secondary, highlighted = highlighted)

/** 顶部居中悬浮 notice（距顶 32dp）。 */
@Composable
fun NoticeOverlay(notice: Notice) {
    Box(Modifier.fillMaxSize().padding(top = 32.dp), contentAlignment = Alignment.TopCenter) {
        NoticePill(notice)
    }
}

/** 卡片：首行为主文，其余各行为次行。 */
@Composable
fun NoticeCard(kind: NoticeKind, text: String, modifier: Modifier = Modifier) {
    // `lines()` always returns at least one element, so `first()` also works for empty text.
    val lines = text.lines()
    Row(modifier.then(entrance(kind.alert, text)).widthIn(max = 760.dp)
        .smoke(corner = 16.dp).padding(horizontal = 22.dp, vertical = 16.dp),
        verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        // The 8dp top padding lines the mark up with the larger first line.
        NoticeMark(kind, Modifier.padding(top = 8.dp))
        Spacer(Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(lines.first(), color = Palette.text, fontSize = 18.sp, fontWeight = FontWeight.Medium)
            // Lines after the first are smaller, lighter and spaced 4dp apart.
            for (line in lines.drop(1)) Text(line, color = Palette.paper72, fontSize = 16.sp, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

// ── 内联 ──

/** 单行：可选标记 + 文案。 */
@Composable
fun NoticeLine(kind: NoticeKind?, text: String, modifier: Modifier = Modifier, fontSize: TextUnit = 13.sp, color: Color = Palette.dim) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // A null kind drops both the mark and its spacer.
        kind?.let { NoticeMark(it, dim = 8.dp); Spacer(Modifier.width(8.dp)) }
        Text(text, color = color, fontSize = fontSize)
    }
}

/** 胶囊标签：可选标记 + 等宽数字文案（无阴影浮材）。 */
@Composable
fun TagPill(text: String, modifier: Modifier = Modifier, kind: NoticeKind? = null, fontSize: TextUnit = 12.sp) {
    Row(modifier.smoke(shadow = false).padding(horizontal = 9.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        kind?.let { NoticeMark(it, dim = 6.dp); Spacer(Modifier.width(6.dp)) }
        Text(text, color = Palette.text, maxLines = 1,
            style = TextStyle(fontSize = fontSize, fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum", letterSpacing = 0.05.em))
    }
}

/** 带色徽标：Live 前置圆点，RedZone 为红底红字。 */
@Composable
fun Badge(text: String, modifier: Modifier = Modifier, style: BadgeStyle = BadgeStyle.Plain, fontSize: TextUnit = 11.sp) {
    val hot = style == BadgeStyle.RedZone
    val tone = if (hot) Palette.error else Palette.text
    Row(modifier.clip(PillShape).background(if (hot) Palette.error16 else Palette.paper10).padding(horizontal = 7.dp, vertical = 1.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // Live reuses the Success dot as its leading mark.
        if (style == BadgeStyle.Live) { NoticeMark(Success, dim = 6.dp); Spacer(Modifier.width(5.dp)) }
        Text(text, color = tone, maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = TextStyle(fontSize = fontSize, fontWeight = FontWeight.Bold, fontFeatureSettings = "tnum"))
    }
}

// ── App 级提示 ──

/** AppNotice 的渲染器：展示 ms 毫秒后，若仍是同一条则清除。 */
@Composable
fun AppNoticeHost() {
    // Nothing is drawn while no notice is set.
    val current = AppNotice.shown.value ?: return
    // Keyed on the notice, so a replacement restarts the timer with the new notice's `ms`.
    LaunchedEffect(current) {
        delay(current.ms)
        // The identity check stops an older timer from clearing a newer notice.
        if (AppNotice.shown.value === current) AppNotice.shown.value = null
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopEnd) {
        NoticePill(current.notice, Modifier.padding(28.dp), highlighted = true)
    }
}
