/*
 * Encodes text into a QR bit matrix with ZXing and paints each set module as a square on a Compose
 * Canvas, over a rounded, padded Palette.text background. The matrix is remembered per text, so it
 * is re-encoded only when the text changes.
 */
@file:JvmName("QrCodeKt")

package com.taldeno.gameday.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

private val QR_DARK = Color(0xFF0E0F11)

/**
 * Any text as a scannable QR code, drawn on the palette's text colour.
 * Encoding failure renders nothing instead of throwing.
 */
@Composable
fun QrCode(
    text: String,
    modifier: Modifier = Modifier,
    padding: Dp = 12.dp
) {
    val matrix = remember(text) {
        // Any encoding exception becomes null, and the composable returns without drawing
        // anything.
        runCatching {
            // Zero width and height with zero margin yield the bare module grid, one bit per
            // module, so scaling happens only in drawing.
            QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 0))
        }.getOrNull()
    } ?: return

    Canvas(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Palette.text)
            .padding(padding)
    ) {
        val n = matrix.width
        // Cells are square and sized by the shorter side: a 21-module code on a 210 by 300 area
        // gives 10-pixel cells.
        val cell = size.minDimension / n
        // half-pixel overdraw so adjacent dark cells leave no hairline seams
        val block = Size(cell + 0.5f, cell + 0.5f)
        for (y in 0 until n) {
            for (x in 0 until n) {
                if (matrix[x, y]) {
                    drawRect(color = QR_DARK, topLeft = Offset(x * cell, y * cell), size = block)
                }
            }
        }
    }
}
