package uts.sdk.modules.njScan

import android.util.Base64
import com.google.mlkit.vision.barcode.common.Barcode

object NJScanMlKitAdapter {
    fun rawBytesBase64(bytes: ByteArray?): String? {
        if (bytes == null) {
            return null
        }
        // NO_WRAP keeps the Base64 text on one line with no breaks.
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /**
     * Policy formats are single-bit flags, with QR at 256, not 1. Combined or unknown flags return
     * null.
     */
    fun mlKitFormatForPolicy(policyFormat: Int): Int? {
        return when (policyFormat) {
            256 -> Barcode.FORMAT_QR_CODE
            1 -> Barcode.FORMAT_CODE_128
            2 -> Barcode.FORMAT_CODE_39
            4 -> Barcode.FORMAT_CODE_93
            8 -> Barcode.FORMAT_CODABAR
            16 -> Barcode.FORMAT_DATA_MATRIX
            32 -> Barcode.FORMAT_EAN_13
            64 -> Barcode.FORMAT_EAN_8
            128 -> Barcode.FORMAT_ITF
            512 -> Barcode.FORMAT_UPC_A
            1024 -> Barcode.FORMAT_UPC_E
            2048 -> Barcode.FORMAT_PDF417
            4096 -> Barcode.FORMAT_AZTEC
            else -> null
        }
    }

    /**
     * Inverse of mlKitFormatForPolicy; both tables must change together. Unmapped formats return
     * null.
     */
    fun policyFormatForMlKit(mlKitFormat: Int): Int? {
        return when (mlKitFormat) {
            Barcode.FORMAT_QR_CODE -> 256
            Barcode.FORMAT_CODE_128 -> 1
            Barcode.FORMAT_CODE_39 -> 2
            Barcode.FORMAT_CODE_93 -> 4
            Barcode.FORMAT_CODABAR -> 8
            Barcode.FORMAT_DATA_MATRIX -> 16
            Barcode.FORMAT_EAN_13 -> 32
            Barcode.FORMAT_EAN_8 -> 64
            Barcode.FORMAT_ITF -> 128
            Barcode.FORMAT_UPC_A -> 512
            Barcode.FORMAT_UPC_E -> 1024
            Barcode.FORMAT_PDF417 -> 2048
            Barcode.FORMAT_AZTEC -> 4096
            else -> null
        }
    }

    /**
     * Unmapped types, including ones added later, become UNKNOWN instead of failing.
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
