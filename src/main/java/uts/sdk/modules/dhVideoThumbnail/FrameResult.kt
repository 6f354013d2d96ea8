/*
 * Reports one frame outcome as four @JsonNotNull fields, errorCode, path, w and h, each set
 * straight from the constructor.
 */
package uts.sdk.modules.dhVideoThumbnail

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Result of a single frame extraction.
 */
class FrameResult(
	errorCode: Number,
	path: String,
	w: Number,
	h: Number,
)  : UTSObject(){
	@JsonNotNull
	var errorCode: Number = errorCode
	@JsonNotNull
	var path: String = path
	@JsonNotNull
	var w: Number = w
	@JsonNotNull
	var h: Number = h
}
