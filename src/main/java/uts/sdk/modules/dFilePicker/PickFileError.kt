/*
 * Error object with a numeric code and a message, passed to fail and complete callbacks.
 */
package uts.sdk.modules.dFilePicker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class PickFileError (
    @JsonNotNull
    var code: Number,
    @JsonNotNull
    var message: String
) : UTSObject()
