/*
 * Translates between ML Kit barcode constants and NJScanPolicy format codes, and turns raw barcode
 * fields into strings for results. The two format maps cover the same thirteen formats in both
 * directions, so a supported format round-trips, and any other code yields null. Value types
 * become fixed uppercase names.
 */
package uts.sdk.modules.njScan

import android.util.Base64
import com.google.mlkit.vision.barcode.common.Barcode

object NJScanMlKitAdapter {
    fun rawBytesBase64(bytes: ByteArray?): String? {
        if (bytes == null) {
            return null
        }
        // NO_WRAP keeps the Base64 text on one line without a trailing newline; null input returns
        // null rather than an encoded value.
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /**
     * Returns null for policy codes outside the thirteen listed, so the caller can see which
     * requested formats have no ML Kit constant.
     */
    fun mlKitFormatForPolicy(policyFormat: Int): Int? {
        return when (policyFormat) {
            NJScanPolicy.FORMAT_QR_CODE -> Barcode.FORMAT_QR_CODE
            NJScanPolicy.FORMAT_CODE_128 -> Barcode.FORMAT_CODE_128
            NJScanPolicy.FORMAT_CODE_39 -> Barcode.FORMAT_CODE_39
            NJScanPolicy.FORMAT_CODE_93 -> Barcode.FORMAT_CODE_93
            NJScanPolicy.FORMAT_CODABAR -> Barcode.FORMAT_CODABAR
            NJScanPolicy.FORMAT_DATA_MATRIX -> Barcode.FORMAT_DATA_MATRIX
            NJScanPolicy.FORMAT_EAN_13 -> Barcode.FORMAT_EAN_13
            NJScanPolicy.FORMAT_EAN_8 -> Barcode.FORMAT_EAN_8
            NJScanPolicy.FORMAT_ITF -> Barcode.FORMAT_ITF
            NJScanPolicy.FORMAT_UPC_A -> Barcode.FORMAT_UPC_A
            NJScanPolicy.FORMAT_UPC_E -> Barcode.FORMAT_UPC_E
            NJScanPolicy.FORMAT_PDF417 -> Barcode.FORMAT_PDF417
            NJScanPolicy.FORMAT_AZTEC -> Barcode.FORMAT_AZTEC
            else -> null
        }
    }

    /**
     * Inverse of mlKitFormatForPolicy; any format ML Kit reports outside this list, such as its
     * unknown format, gives null.
     */
    fun policyFormatForMlKit(mlKitFormat: Int): Int? {
        return when (mlKitFormat) {
            Barcode.FORMAT_QR_CODE -> NJScanPolicy.FORMAT_QR_CODE
            Barcode.FORMAT_CODE_128 -> NJScanPolicy.FORMAT_CODE_128
            Barcode.FORMAT_CODE_39 -> NJScanPolicy.FORMAT_CODE_39
            Barcode.FORMAT_CODE_93 -> NJScanPolicy.FORMAT_CODE_93
            Barcode.FORMAT_CODABAR -> NJScanPolicy.FORMAT_CODABAR
            Barcode.FORMAT_DATA_MATRIX -> NJScanPolicy.FORMAT_DATA_MATRIX
            Barcode.FORMAT_EAN_13 -> NJScanPolicy.FORMAT_EAN_13
            Barcode.FORMAT_EAN_8 -> NJScanPolicy.FORMAT_EAN_8
            Barcode.FORMAT_ITF -> NJScanPolicy.FORMAT_ITF
            Barcode.FORMAT_UPC_A -> NJScanPolicy.FORMAT_UPC_A
            Barcode.FORMAT_UPC_E -> NJScanPolicy.FORMAT_UPC_E
            Barcode.FORMAT_PDF417 -> NJScanPolicy.FORMAT_PDF417
            Barcode.FORMAT_AZTEC -> NJScanPolicy.FORMAT_AZTEC
            else -> null
        }
    }

    /**
     * Every unlisted type, including ML Kit's unknown type, falls back to the string UNKNOWN, so
     * the result is never null.
     */
    fun valueTypeForMlKit(mlKitValueType: Int): String {
        return when (mlKitValueType) {
            Barcode.TYPE_CONTACT_INFO -> "CONTACT_INFO"
            Barcode.TYPE_EMAIL -> "EMAIL"
            Barcode.TYPE_ISBN -> "ISBN"
            Barcode.TYPE_PHONE -> "PHONE"
            Barcode.TYPE_PRODUCT -> "PRODUCT"
            Barcode.TYPE_SMS -> "SMS"
            Barcode.TYPE_TEXT -> "TEXT"
            Barcode.TYPE_URL -> "URL"
            Barcode.TYPE_WIFI -> "WIFI"
            Barcode.TYPE_GEO -> "GEO"
            Barcode.TYPE_CALENDAR_EVENT -> "CALENDAR_EVENT"
            Barcode.TYPE_DRIVER_LICENSE -> "DRIVER_LICENSE"
            else -> "UNKNOWN"
        }
    }
}
