/*
 * The three outcomes that NJScanCameraPermissionPolicy.decide can return.
 */
package uts.sdk.modules.njScan

enum class NJScanCameraPermissionDecision { USE_CAMERA, REQUEST, DEGRADE }
