/*
 * Acknowledges a close with session id, status, and whether cleanup was confirmed, which defaults
 * to false.
 */
package uts.sdk.modules.njScan

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class NativeCloseAcknowledgement(
	// 所属会话
	@JsonNotNull
	open var sessionId: String,
	@JsonNotNull
	open var status: String,
	@JsonNotNull
	open var cleanupConfirmed: Boolean = false
) : UTSObject()
