/*
 * Ticket that NJScanInferenceGate issues for one inference; its id distinguishes leases.
 */
package uts.sdk.modules.njScan

data class NJScanInferenceLease(
    val id: Long,
    val ownerId: Long,
    val generation: Long,
    val source: String
)
