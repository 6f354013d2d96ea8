/*
 * Mirrors the scan options as a UTSJSONObject: booleans default to false, and each lateinit field
 * throws UninitializedPropertyAccessException if read before it is assigned.
 */
package uts.sdk.modules.njScan

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

open class NativeScanOptionsJSONObject : UTSJSONObject() {
	// 是否开启连扫模式
	open var continuous: Boolean = false
	open lateinit var duplicateIntervalMs: Number
	open lateinit var formats: UTSArray<String>
	open lateinit var scanArea: String
	open var initialTorch: Boolean = false
	open lateinit var orientation: String
	open var vibrate: Boolean = false
	open var beep: Boolean = false
	open lateinit var title: String
	open lateinit var hint: String
	open lateinit var themeColor: String
}
