/*
 * Error type for thumbnail failures, exposing errCode as a mutable Number.
 */
package uts.sdk.modules.dhVideoThumbnail

import io.dcloud.uniapp.IUniError

interface ThumbnailFail: IUniError {
    override var errCode: Number
}
