/*
 * Decoded barcode as strings; only the raw, display and byte fields are nullable.
 */
package uts.sdk.modules.njScan

data class NJScanNativeResult(
    val text: String,
    val rawValue: String?,
    val displayValue: String?,
    val rawBytesBase64: String?,
    val format: String,
    val valueType: String,
    val source: String
)
