/*
 * Overlay geometry: the centered square frame plus the scan line's bounding box.
 */
package uts.sdk.modules.njScan

data class NJScanOverlayLayout(
    val frame: NJScanOverlayRect,
    val lineLeft: Float,
    val lineRight: Float,
    val lineTop: Float,
    val lineBottom: Float
)
