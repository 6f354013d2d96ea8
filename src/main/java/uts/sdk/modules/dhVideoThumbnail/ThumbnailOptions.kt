/*
 * Typed options for a video thumbnail request: a video path, optional time, width, height, quality
 * and aspect flag, plus success, fail and complete callbacks; every field defaults to null.
 */
package uts.sdk.modules.dhVideoThumbnail

import io.dcloud.uts.UTSObject

open class ThumbnailOptions(
    var videoPath: String? = null,
    // ✅ 可选
    var time: Number? = null,
    // ✅ 可选
    var width: Number? = null,
    // ✅ 可选
    var height: Number? = null,
    // ✅ 可选
    var quality: Number? = null,
    // ✅ 可选
    var keepAspectRatio: Boolean? = null,
    // ✅ 可选
    var success: ((result: ThumbnailResult) -> Unit)? = null,
    // ✅ 可选
    var fail: ((fail: ThumbnailFail) -> Unit)? = null,
    // ✅ 可选
    var complete: (() -> Unit)? = null
): UTSObject()
