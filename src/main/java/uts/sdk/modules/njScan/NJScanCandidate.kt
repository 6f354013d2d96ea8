/*
 * Holds one scan candidate with its box and derives its center and area from the edges.
 */
package uts.sdk.modules.njScan

import kotlin.math.max

/**
 * 扫码候选结果及其边界框。
 */
data class NJScanCandidate(
    val formatCode: Int,
    val rawValue: String?,
    val displayValue: String?,
    val rawBytesBase64: String?,
    val left: Double,
    val top: Double,
    val right: Double,
    val bottom: Double,
    val valueType: String = "UNKNOWN",
) {
    val centerX: Double
        get() = (left + right) / 2.0
    val centerY: Double
        get() = (top + bottom) / 2.0
    /**
     * An inverted edge clamps to zero, so left 5 and right 3 give an area of 0.
     */
    val area: Double
        get() = max(0.0, right - left) * max(0.0, bottom - top)
}
