package uts.sdk.modules.hansUnionpay

import io.dcloud.uniapp.UniError

internal open class UnionPayFailImpl(errCode: Number, data: Any? = null) : UniError(), UnionPayFail {
    override var errCode: Number = errCode
    init {
        errSubject = UniErrorSubject
        this.errCode = errCode
        // Codes missing from UnionPayErrors get an empty message, never null.
        errMsg = UnionPayErrors.get(errCode) ?: ""
        this.data = data
    }
}
