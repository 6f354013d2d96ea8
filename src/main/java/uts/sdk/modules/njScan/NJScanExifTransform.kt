/*
 * Maps an EXIF orientation tag value to its transform; values 2 to 8 map one-to-one, and 1, 0 or
 * any other value falls back to NORMAL.
 */
package uts.sdk.modules.njScan

object NJScanExifTransform {
	fun operationFor(orientation: Int): NJScanExifOperation = when (orientation) {
		2 -> NJScanExifOperation.FLIP_HORIZONTAL
		3 -> NJScanExifOperation.ROTATE_180
		4 -> NJScanExifOperation.FLIP_VERTICAL
		5 -> NJScanExifOperation.TRANSPOSE
		6 -> NJScanExifOperation.ROTATE_90
		7 -> NJScanExifOperation.TRANSVERSE
		8 -> NJScanExifOperation.ROTATE_270
		else -> NJScanExifOperation.NORMAL
	}
}
