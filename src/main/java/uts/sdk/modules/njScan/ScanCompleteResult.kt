package uts.sdk.modules.njScan

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 连扫完成统计。
 */
open class ScanCompleteResult(
	// 完成原因
	@JsonNotNull
	open var reason: String,
	// 累计次数
	@JsonNotNull
	open var count: Number,
	// 耗时，单位毫秒
	@JsonNotNull
	open var durationMs: Number
) : UTSObject()
