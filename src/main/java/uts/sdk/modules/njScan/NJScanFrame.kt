/*
 * Rectangle edges as doubles with a derived center; left 0 and right 10 give centerX 5.
 */
package uts.sdk.modules.njScan

data class NJScanFrame(
	val left: Double,
	val top: Double,
	val right: Double,
	val bottom: Double
) {
	val centerX: Double get() = (left + right) / 2.0
	val centerY: Double get() = (top + bottom) / 2.0
}
