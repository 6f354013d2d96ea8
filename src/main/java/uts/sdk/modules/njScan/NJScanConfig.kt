/*
 * Holds scanner options with defaults; formats defaults to NJScanPolicy.allFormatNames as an
 * array, and formatSet builds a new set from that array on each read.
 */
package uts.sdk.modules.njScan

data class NJScanConfig(
	val continuous: Boolean = false,
	val duplicateIntervalMs: Long = 1500,
	val formats: Array<String> = NJScanPolicy.allFormatNames.toTypedArray(),
	val scanArea: String = "frame",
	val initialTorch: Boolean = false,
	val orientation: String = "portrait",
	val vibrate: Boolean = true,
	val beep: Boolean = false,
	val title: String = "扫一扫",
	val hint: String = "将二维码或条码放入框内",
	val themeColor: String = "#4CD964"
) {
	val formatSet: Set<String> get() = formats.toSet()
}
