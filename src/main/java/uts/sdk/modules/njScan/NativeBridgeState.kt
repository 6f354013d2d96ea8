/*
 * Holds mutable bridge state: the event listener, the continuous flag, a close-request flag, a
 * pending result or error, and the close listener.
 */
package uts.sdk.modules.njScan

open class NativeBridgeState(
	open var continuous: Boolean,
	open var listener: ((NativeScanEvent) -> Unit)?
) {
	open var closeRequested: Boolean = false
	open var pendingResult: ScanResult? = null
	open var pendingErrorCode: Number? = null
	open var pendingErrorDetail: String = ""
	open var closeListener: ((NativeCloseAcknowledgement) -> Unit)? = null
}
