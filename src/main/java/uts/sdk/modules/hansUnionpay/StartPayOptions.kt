/*
 * Typed options for starting a payment: required tn and mode strings, optional scheme and seType,
 * plus success, fail and complete callbacks.
 */
package uts.sdk.modules.hansUnionpay

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class StartPayOptions (
    @JsonNotNull
    open var tn: String,
    @JsonNotNull
    open var mode: String,
    open var scheme: String? = null,
    open var seType: String? = null,
    open var success: ((result: StartPayResult) -> Unit)? = null,
    open var fail: ((error: UnionPayFail) -> Unit)? = null,
    open var complete: ((result: Any?) -> Unit)? = null,
) : UTSObject()
