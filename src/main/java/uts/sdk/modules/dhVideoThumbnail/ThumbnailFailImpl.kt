/*
 * Builds a thumbnail error from a code, taking its subject and message from this module's values;
 * unknown codes get an empty message.
 */
package uts.sdk.modules.dhVideoThumbnail

import io.dcloud.uniapp.UniError

open class ThumbnailFailImpl : UniError, ThumbnailFail {
    constructor(errCode: Number) : super() {
        this.errSubject = UniErrorSubject;
        this.errCode = errCode;
        this.errMsg = ThumbnailErrors[errCode] ?: "";
    }
    final override var errCode: Number
}
