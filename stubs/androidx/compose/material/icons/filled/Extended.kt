// Stand-in for three icons of material-icons-extended (no version of it is served here): plain placeholders,
// one solid shape each, under the names the app draws.
package androidx.compose.material.icons.filled

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.materialIcon
import androidx.compose.material.icons.materialPath
import androidx.compose.ui.graphics.vector.ImageVector

/** A triangle pointing right. */
val Icons.Filled.SkipNext: ImageVector by lazy {
    // The library's SkipNext also draws a bar after the triangle; this path has the triangle only.
    materialIcon(name = "Filled.SkipNext") { materialPath { moveTo(6f, 6f); lineTo(18f, 12f); lineTo(6f, 18f); close() } }
}

/** A square dot. */
val Icons.Filled.FiberManualRecord: ImageVector by lazy {
    materialIcon(name = "Filled.FiberManualRecord") { materialPath { moveTo(6f, 6f); lineTo(18f, 6f); lineTo(18f, 18f); lineTo(6f, 18f); close() } }
}

/** A tall bar. */
val Icons.Filled.Mic: ImageVector by lazy {
    materialIcon(name = "Filled.Mic") { materialPath { moveTo(9f, 3f); lineTo(15f, 3f); lineTo(15f, 21f); lineTo(9f, 21f); close() } }
}
