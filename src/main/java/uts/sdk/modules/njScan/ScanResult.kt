/*
 * Carries one scan result as a UTSObject: text, format, valueType and source are required, while
 * rawValue, displayValue and rawBytesBase64 default to null.
 */
package uts.sdk.modules.njScan

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * The class and every property are open, so subclasses may override any field.
 */
open class ScanResult(
    @JsonNotNull
    open var text: String,
    open var rawValue: String? = null,
    open var displayValue: String? = null,
    open var rawBytesBase64: String? = null,
    @JsonNotNull
    open var format: String,
    @JsonNotNull
    open var valueType: String,
    @JsonNotNull
    open var source: String
) : UTSObject()
