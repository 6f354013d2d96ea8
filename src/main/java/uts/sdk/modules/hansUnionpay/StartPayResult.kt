/*
 * Payment outcome handed to callbacks: a required code plus an optional raw payload.
 */
package uts.sdk.modules.hansUnionpay

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class StartPayResult (
    @JsonNotNull
    open var code: String,
    open var raw: Any? = null,
) : UTSObject()
