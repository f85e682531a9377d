package com.taldeno.gameday.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * Lays out the header in three groups: left group flush at 0, right group
 * flush at the right end, centre group placed by HeaderLayout.centreX.
 */
internal object TabHeaderMeasurePolicy : MultiContentMeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints,
    ): MeasureResult {
        // The slot order is fixed: left, centre, right; fewer than three content groups would fail
        // here.
        val leftDivs = measurables[0]
        val centerTabs = measurables[1]
        val rightDivs = measurables[2]
        // Dropping the minimums lets children measure at their natural size instead of being
        // stretched to the bar.
        val unbounded = constraints.copy(minWidth = 0, minHeight = 0)
        val gapPx = 16.dp.roundToPx()

        val left = leftDivs.map { it.measure(unbounded) }
        val right = rightDivs.map { it.measure(unbounded) }
        val leftW = left.maxOfOrNull { it.width } ?: 0
        val rightW = right.maxOfOrNull { it.width } ?: 0

        // When the bar is bounded, the centre tabs get only the width left
        // after both side groups and the two gaps.
        val bounded = constraints.hasBoundedWidth
        val center = centerTabs.map { def ->
            val cc = if (bounded) {
                // Example: max 1000, sides 120 and 80, gap 16 → centre gets at most 768; it never
                // goes below 0.
                unbounded.copy(
                    maxWidth = (constraints.maxWidth -
                            leftW - rightW - 2 * gapPx).coerceAtLeast(0),
                )
            } else {
                unbounded
            }
            def.measure(cc)
        }
        val centerW = center.maxOfOrNull { it.width } ?: 0

        // Unbounded, the bar wraps all three groups plus two gaps; bounded, it always takes the
        // full width.
        val width = if (bounded) constraints.maxWidth else leftW + centerW + rightW + 2 * gapPx
        // Height is the tallest child, but never under the minimum height, even with no children.
        val height = (left + center + right).maxOfOrNull { it.height }
            ?.coerceAtLeast(constraints.minHeight) ?: constraints.minHeight

        val cx = HeaderLayout.centreX(width, leftW, centerW, rightW, gapPx)
        return layout(width, height) {
            // Each child is centred vertically in the bar.
            left.forEach { it.placeRelative(0, (height - it.height) / 2) }
            center.forEach { it.placeRelative(cx, (height - it.height) / 2) }
            val rx = width - rightW
            // Narrower right children are pushed flush to the right edge, not to rx.
            right.forEach { it.placeRelative(rx + (rightW - it.width), (height - it.height) / 2) }
        }
    }
}
