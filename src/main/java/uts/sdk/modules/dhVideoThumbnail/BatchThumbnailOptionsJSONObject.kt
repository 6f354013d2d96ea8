/*
 * Mirrors the batch thumbnail options as a UTSJSONObject whose fields all start null, with the
 * three callbacks held as untyped UTSCallback values, so any default has to come from the code
 * that reads them.
 */
package uts.sdk.modules.dhVideoThumbnail

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

@Suppress("UNCHECKED_CAST", "INAPPLICABLE_JVM_NAME", "USELESS_CAST")
open class BatchThumbnailOptionsJSONObject : UTSJSONObject() {
    var videoPath: String? = null
    var times: UTSArray<Number>? = null
    var interval: Number? = null
    var count: Number? = null
    var width: Number? = null
    var height: Number? = null
    var quality: Number? = null
    var keepAspectRatio: Boolean? = null
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
}
