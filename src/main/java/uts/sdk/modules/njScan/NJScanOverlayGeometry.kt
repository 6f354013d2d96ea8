/*
 * Computes the scan frame and scan-line bounds for a camera overlay, in pixels. Inputs are clamped
 * first, so negative sizes or inverted content bounds give an empty area instead of negative
 * extents.
 */
package uts.sdk.modules.njScan

import kotlin.math.max

object NJScanOverlayGeometry {
    fun layout(
        width: Float,
        height: Float,
        contentTop: Float,
        contentBottom: Float,
        density: Float,
        scanArea: String
    ): NJScanOverlayLayout {
        val safeWidth = width.coerceAtLeast(0f)
        val safeHeight = height.coerceAtLeast(0f)
        val safeDensity = density.coerceAtLeast(0f)
        val top = contentTop.coerceIn(0f, safeHeight)
        // Bottom is clamped to at least top, so contentHeight is never negative.
        val bottom = contentBottom.coerceIn(top, safeHeight)
        val contentHeight = bottom - top
        val maxSquareWidth = (safeWidth * 0.72f)
        // Leaves 48 dp of the content height free. Example: at density 2 with 1080 by 1200
        // content, the width cap is 777.6, the height cap is 1104, and the frame is 777.6.
        val controlLimitedSize = max(0f, contentHeight - dp(48f, safeDensity))
        val frameSize = minOf(
            maxSquareWidth,
            controlLimitedSize
        )
        val frameLeft = (safeWidth - frameSize) / 2f
        val frameTop = top + (contentHeight - frameSize) / 2f
        val frame = NJScanOverlayRect(
            left = frameLeft,
            top = frameTop,
            right = frameLeft + frameSize,
            bottom = frameTop + frameSize
        )

        // Full mode spreads the line over the whole content area with 24 dp and 12 dp margins,
        // each capped at half the size so right never falls below left.
        if (scanArea == "full") {
            val horizontalMargin = minOf(dp(24f, safeDensity), safeWidth / 2f)
            val verticalMargin = minOf(dp(12f, safeDensity), contentHeight / 2f)
            return NJScanOverlayLayout(
                frame = frame,
                lineLeft = horizontalMargin,
                lineRight = safeWidth - horizontalMargin,
                lineTop = top + verticalMargin,
                lineBottom = bottom - verticalMargin
            )
        }

        val lineInset = minOf(dp(8f, safeDensity), frameSize / 2f)
        return NJScanOverlayLayout(
            frame = frame,
            lineLeft = frame.left + lineInset,
            lineRight = frame.right - lineInset,
            lineTop = frame.top,
            lineBottom = frame.bottom
        )
    }

    private fun dp(value: Float, density: Float): Float = value * density
}
