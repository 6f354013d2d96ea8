/*
 * Thumbnail output of path, width and height, each marked @JsonNotNull as required.
 */
package uts.sdk.modules.dhVideoThumbnail

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ThumbnailResult(
    @JsonNotNull
    var path: String,
    @JsonNotNull
    var width: Number,
    @JsonNotNull
    var height: Number
): UTSObject()
