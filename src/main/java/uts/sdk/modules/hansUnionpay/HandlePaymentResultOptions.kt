/*
 * Payment-result options: a required url, plus an optional complete callback that receives an
 * untyped result.
 */
package uts.sdk.modules.hansUnionpay

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class HandlePaymentResultOptions(
    @JsonNotNull
    var url: String,
    var complete: ((result: Any) -> Unit)? = null
): UTSObject()
