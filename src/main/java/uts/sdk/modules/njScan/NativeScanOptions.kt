/*
 * Typed scan configuration whose every field is marked @JsonNotNull; the four boolean switches
 * default to false, while the duplicate interval, formats and text settings must be passed to the
 * constructor.
 */
package uts.sdk.modules.njScan

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class NativeScanOptions(
	// 是否开启连扫模式
	@JsonNotNull
	open var continuous: Boolean = false,
	@JsonNotNull
	open var duplicateIntervalMs: Number,
	@JsonNotNull
	open var formats: UTSArray<String>,
	@JsonNotNull
	open var scanArea: String,
	@JsonNotNull
	open var initialTorch: Boolean = false,
	@JsonNotNull
	open var orientation: String,
	@JsonNotNull
	open var vibrate: Boolean = false,
	@JsonNotNull
	open var beep: Boolean = false,
	@JsonNotNull
	open var title: String,
	@JsonNotNull
	open var hint: String,
	@JsonNotNull
	open var themeColor: String
) : UTSObject()
