package uts.sdk.modules.hansUnionpay

import io.dcloud.uniapp.UniError

internal open class UnionPayFailImpl(errCode: Number, data: Any? = null) : UniError(), UnionPayFail {
    override var errCode: Number = errCode
    init {
        errSubject = uniErrorSubject
        this.errCode = errCode
        // Codes missing from unionPayErrors get an empty message, never null.
        errMsg = unionPayErrors.get(errCode) ?: ""
        this.data = data
    }
}
