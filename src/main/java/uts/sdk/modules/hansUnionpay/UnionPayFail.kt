/*
 * Error type given to fail callbacks, narrowing the uni error contract to a numeric errCode.
 */
package uts.sdk.modules.hansUnionpay

import io.dcloud.uniapp.IUniError

interface UnionPayFail : IUniError {
    override var errCode: Number
}
