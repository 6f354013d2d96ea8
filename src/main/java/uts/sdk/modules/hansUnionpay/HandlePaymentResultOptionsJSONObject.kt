/*
 * JSON-object form of these options; url is lateinit, so reading it before it is set throws.
 */
package uts.sdk.modules.hansUnionpay

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class HandlePaymentResultOptionsJSONObject: UTSJSONObject() {
    lateinit var url: String
    // ✅ 可选
    var complete: UTSCallback? = null
}
