/*
 * Same fields as ThumbnailOptions, but held on a UTSJSONObject, with the three callbacks typed as
 * UTSCallback instead of Kotlin function types; every field starts null.
 */
package uts.sdk.modules.dhVideoThumbnail

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ThumbnailOptionsJSONObject: UTSJSONObject() {
    var videoPath: String? = null
    // ✅ 可选
    var time: Number? = null
    // ✅ 可选
    var width: Number? = null
    // ✅ 可选
    var height: Number? = null
    // ✅ 可选
    var quality: Number? = null
    // ✅ 可选
    var keepAspectRatio: Boolean? = null
    // ✅ 可选
    var success: UTSCallback? = null
    // ✅ 可选
    var fail: UTSCallback? = null
    // ✅ 可选
    var complete: UTSCallback? = null
}
