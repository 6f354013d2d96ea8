/*
 * Float rectangle whose width and height are computed from the edges on each read.
 */
package uts.sdk.modules.njScan

data class NJScanOverlayRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
) {
    val width: Float
        get() = right - left

    val height: Float
        get() = bottom - top
}
