/*
 * Holds the file-picker options as nullable fields on a UTSJSONObject, with success, fail and
 * complete kept as untyped UTSCallback values instead of typed functions.
 */
package uts.sdk.modules.dFilePicker

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

@Suppress("UNCHECKED_CAST", "INAPPLICABLE_JVM_NAME", "USELESS_CAST")
open class PickFileOptionsInternalJSONObject : UTSJSONObject() {
    var multiple: Boolean? = null
    var maxSize: Number? = null
    var extensions: UTSArray<String>? = null
    var mimeTypes: UTSArray<String>? = null
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
}
