/*
 * Maps camera permission state to a decision: a granted permission uses the camera, and only a
 * permission never requested and without rationale triggers a request. Every other case degrades.
 */
package uts.sdk.modules.njScan

object NJScanCameraPermissionPolicy {
    fun decide(
        runtimePermissionsAvailable: Boolean,
        isGranted: Boolean,
        wasRequested: Boolean,
        shouldShowRationale: Boolean,
    ): NJScanCameraPermissionDecision {
        if (isGranted) return NJScanCameraPermissionDecision.USE_CAMERA
        if (!runtimePermissionsAvailable) return NJScanCameraPermissionDecision.DEGRADE
        if (!wasRequested && !shouldShowRationale) return NJScanCameraPermissionDecision.REQUEST
        return NJScanCameraPermissionDecision.DEGRADE
    }
}
