/*
 * JSON-object form of the payment options; tn and mode are lateinit, so reading them before
 * assignment throws, and callbacks are held as UTSCallback values.
 */
package uts.sdk.modules.hansUnionpay

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class StartPayOptionsJSONObject : UTSJSONObject() {
    open lateinit var tn: String
    open lateinit var mode: String
    open var scheme: String? = null
    open var seType: String? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
