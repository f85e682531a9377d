// Stand-in for androidx.tv.material3 (tv-material) clickable Surface, ClickableSurfaceDefaults, Border, Button,
// ButtonDefaults, Card, CardDefaults and ListItem. Not served here, so built on the real Compose foundation from the
// project's calls: a focusable surface whose colours, scale and border follow its state (normal, focused, pressed,
// disabled) read from its interaction source. Clicks come from Modifier.combinedClickable (DPAD centre or Enter, long
// press where onLongClick is given); a disabled surface stays focusable but does not click.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.material3.MaterialTheme as Theme

/** A border drawn in [shape]; without one it follows the surface's shape. */
class Border(val border: BorderStroke, val shape: Shape? = null) {
    companion object {
        /** No border. */
        val None = Border(BorderStroke(0.dp, Color.Transparent), RectangleShape)
    }
}

// Per-state values are kept in this order: normal, focused, pressed, disabled.
class ClickableSurfaceShape internal constructor(internal val shape: Shape)
class ClickableSurfaceColors internal constructor(internal val container: List<Color>, internal val content: List<Color>)
class ClickableSurfaceScale internal constructor(internal val scale: List<Float>)
class ClickableSurfaceBorder internal constructor(internal val border: List<Border>)

object ClickableSurfaceDefaults {
    fun shape(shape: Shape = RoundedCornerShape(8.dp)) = ClickableSurfaceShape(shape)

    @Composable
    fun colors(
        containerColor: Color = Theme.colorScheme.surface,
        contentColor: Color = contentColorFor(containerColor),
        focusedContainerColor: Color = Theme.colorScheme.inverseSurface,
        focusedContentColor: Color = contentColorFor(focusedContainerColor),
        pressedContainerColor: Color = focusedContainerColor,
        pressedContentColor: Color = focusedContentColor,
        disabledContainerColor: Color = containerColor.copy(alpha = containerColor.alpha * 0.4f),
        disabledContentColor: Color = contentColor.copy(alpha = contentColor.alpha * 0.6f),
    ) = ClickableSurfaceColors(
        listOf(containerColor, focusedContainerColor, pressedContainerColor, disabledContainerColor),
        listOf(contentColor, focusedContentColor, pressedContentColor, disabledContentColor),
    )

    /**
     * Normal and disabled scale are fixed at 1, and pressed reuses focusedScale; the library's
     * scale() takes the scale of each state as its own argument.
     */
    fun scale(focusedScale: Float = 1.1f) = ClickableSurfaceScale(listOf(1f, focusedScale, focusedScale, 1f))

    /**
     * Pressed reuses focusedBorder; the library's border() also takes its own pressedBorder.
     */
    fun border(border: Border = Border.None, focusedBorder: Border = border, disabledBorder: Border = border) =
        ClickableSurfaceBorder(listOf(border, focusedBorder, focusedBorder, disabledBorder))
}

/**
 * A focusable, clickable surface. Its state picks the container and content colours (the latter provided as
 * [LocalContentColor]), the scale and the border; content is clipped to the shape.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    shape: ClickableSurfaceShape = ClickableSurfaceDefaults.shape(),
    colors: ClickableSurfaceColors = ClickableSurfaceDefaults.colors(),
    scale: ClickableSurfaceScale = ClickableSurfaceDefaults.scale(),
    border: ClickableSurfaceBorder = ClickableSurfaceDefaults.border(),
    interactionSource: MutableInteractionSource? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val pressed by source.collectIsPressedAsState()
    // Disabled wins over focus and press, so a focused disabled surface draws like an unfocused
    // one; the library keeps separate focused-disabled values for scale and border.
    val state = when {
        !enabled -> 3
        pressed -> 2
        focused -> 1
        else -> 0
    }
    val size = scale.scale[state]
    val edge = border.border[state]
    Box(
        modifier
            .graphicsLayer {
                scaleX = size
                scaleY = size
            }
            .background(colors.container[state], shape.shape)
            .then(if (edge.border.width > 0.dp) Modifier.border(edge.border, edge.shape ?: shape.shape) else Modifier)
            .clip(shape.shape)
            .then(
                if (enabled) {
                    Modifier.combinedClickable(source, null, onLongClick = onLongClick, onClick = onClick)
                } else {
                    Modifier.focusable(interactionSource = source)
                },
            ),
        propagateMinConstraints = true,
    ) {
        CompositionLocalProvider(LocalContentColor provides colors.content[state]) { content() }
    }
}

object ButtonDefaults {
    fun shape(shape: Shape = RoundedCornerShape(50)) = ClickableSurfaceShape(shape)

    @Composable
    fun colors(
        containerColor: Color = Theme.colorScheme.surfaceVariant,
        contentColor: Color = contentColorFor(containerColor),
        focusedContainerColor: Color = Theme.colorScheme.onSurface,
        focusedContentColor: Color = contentColorFor(focusedContainerColor),
        disabledContainerColor: Color = containerColor.copy(alpha = containerColor.alpha * 0.4f),
    ) = ClickableSurfaceDefaults.colors(
        containerColor = containerColor,
        contentColor = contentColor,
        focusedContainerColor = focusedContainerColor,
        focusedContentColor = focusedContentColor,
        disabledContainerColor = disabledContainerColor,
    )

    fun scale(focusedScale: Float = 1.1f) = ClickableSurfaceDefaults.scale(focusedScale)

    fun border(disabledBorder: Border = Border.None) = ClickableSurfaceDefaults.border(disabledBorder = disabledBorder)
}

/** A pill button: a clickable surface laying its content out in a padded row. */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    scale: ClickableSurfaceScale = ButtonDefaults.scale(),
    shape: ClickableSurfaceShape = ButtonDefaults.shape(),
    colors: ClickableSurfaceColors = ButtonDefaults.colors(),
    border: ClickableSurfaceBorder = ButtonDefaults.border(),
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
    content: @Composable RowScope.() -> Unit,
) {
    Surface(onClick, modifier, enabled = enabled, shape = shape, colors = colors, scale = scale, border = border) {
        Row(
            Modifier.padding(contentPadding),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

object CardDefaults {
    fun shape(shape: Shape = RoundedCornerShape(8.dp)) = ClickableSurfaceShape(shape)

    @Composable
    fun colors(
        containerColor: Color = Theme.colorScheme.surfaceVariant,
        contentColor: Color = contentColorFor(containerColor),
        focusedContainerColor: Color = containerColor,
        focusedContentColor: Color = contentColor,
        pressedContainerColor: Color = focusedContainerColor,
        pressedContentColor: Color = focusedContentColor,
    ) = ClickableSurfaceDefaults.colors(
        containerColor = containerColor,
        contentColor = contentColor,
        focusedContainerColor = focusedContainerColor,
        focusedContentColor = focusedContentColor,
        pressedContainerColor = pressedContainerColor,
        pressedContentColor = pressedContentColor,
    )

    fun scale(focusedScale: Float = 1.1f) = ClickableSurfaceDefaults.scale(focusedScale)

    @Composable
    fun border(focusedBorder: Border = Border(BorderStroke(3.dp, Theme.colorScheme.outline))) =
        ClickableSurfaceDefaults.border(focusedBorder = focusedBorder, disabledBorder = Border.None)
}

/** A clickable card laying its content out in a column. */
@Composable
fun Card(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: ClickableSurfaceShape = CardDefaults.shape(),
    colors: ClickableSurfaceColors = CardDefaults.colors(),
    scale: ClickableSurfaceScale = CardDefaults.scale(),
    border: ClickableSurfaceBorder = CardDefaults.border(),
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(onClick, modifier, shape = shape, colors = colors, scale = scale, border = border) {
        Column(content = content)
    }
}

/** A list row: optional leading content, then the headline over optional supporting content. */
@Composable
fun ListItem(
    selected: Boolean,
    onClick: () -> Unit,
    headlineContent: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    supportingContent: (@Composable () -> Unit)? = null,
    leadingContent: (@Composable () -> Unit)? = null,
) {
    val scheme = Theme.colorScheme
    Surface(
        onClick,
        modifier,
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) scheme.secondaryContainer else Color.Transparent,
            contentColor = if (selected) scheme.onSecondaryContainer else scheme.onSurface,
        ),
        scale = ClickableSurfaceDefaults.scale(1f),
    ) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (leadingContent != null) {
                leadingContent()
                Spacer(Modifier.width(8.dp))
            }
            Column {
                headlineContent()
                supportingContent?.invoke()
            }
        }
    }
}
