package uts.sdk.modules.njScan

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Only sessionId and type are required; every other field defaults to null.
 */
open class NativeScanEvent(
	// 原生事件所属会话
	@JsonNotNull
	open var sessionId: String,
	@JsonNotNull
	open var type: String,
	open var result: ScanResult? = null,
	open var errorCode: Number? = null,
	open var errorDetail: String? = null,
	open var completion: ScanCompleteResult? = null,
	open var preNative: Boolean? = null
) : UTSObject()
