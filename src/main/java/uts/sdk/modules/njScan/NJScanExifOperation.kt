/*
 * Lists the eight EXIF orientation transforms; each ordinal plus one is its EXIF value.
 */
package uts.sdk.modules.njScan

enum class NJScanExifOperation {
	NORMAL,
	FLIP_HORIZONTAL,
	ROTATE_180,
	FLIP_VERTICAL,
	TRANSPOSE,
	ROTATE_90,
	TRANSVERSE,
	ROTATE_270
}
