/*
 * Holds a scan's end reason, result count and duration in milliseconds.
 */
package uts.sdk.modules.njScan

data class NJScanCompletion(
    val reason: String,
    val count: Int,
    val durationMs: Long,
)
