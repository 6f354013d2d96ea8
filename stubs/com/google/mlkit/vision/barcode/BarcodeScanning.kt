// Stand-in for ML Kit's barcode scanner (com.google.mlkit.vision.barcode): ML Kit's recogniser is
// native Android code that cannot run on the JVM, so the recognition is handed to ZXing
// (com.google.zxing:core), several codes per image, limited to the formats asked for. Results come
// back through a Play services Task, computed on the scanner's own thread.
package com.google.mlkit.vision.barcode

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.Result
import com.google.zxing.ResultMetadataType
import com.google.zxing.client.result.ParsedResultType
import com.google.zxing.client.result.ResultParser
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.io.Closeable
import java.util.concurrent.Executors

class BarcodeScannerOptions private constructor(internal val formats: Int) {
  class Builder {
    private var formats = 0

    fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder = apply {
      formats = moreFormats.fold(format) { all, next -> all or next }
    }

    fun build(): BarcodeScannerOptions = BarcodeScannerOptions(formats)
  }
}

interface BarcodeScanner : Closeable {
  fun process(image: InputImage): Task<List<Barcode>>

  override fun close()
}

object BarcodeScanning {
  @JvmStatic
  fun getClient(options: BarcodeScannerOptions): BarcodeScanner = ZxingBarcodeScanner(options.formats)
}

private class ZxingBarcodeScanner(private val formats: Int) : BarcodeScanner {
  private val worker = Executors.newSingleThreadExecutor()

  override fun process(image: InputImage): Task<List<Barcode>> = Tasks.call(worker) { decode(image) }

  override fun close() {
    worker.shutdown()
  }

  private fun decode(image: InputImage): List<Barcode> {
    val wanted = FORMATS.filter { (mlKit, _) -> formats == 0 || formats and mlKit != 0 }
    val hints = mapOf(
      DecodeHintType.POSSIBLE_FORMATS to wanted.map { it.second },
      DecodeHintType.TRY_HARDER to true
    )
    val results = try {
      GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(BinaryBitmap(HybridBinarizer(image.luminance)), hints)
    } catch (_: NotFoundException) {
      emptyArray()
    }
    return results.mapNotNull { result ->
      val format = wanted.firstOrNull { it.second == result.barcodeFormat }?.first ?: return@mapNotNull null
      val parsed = ResultParser.parseResult(result)
      Barcode(format, VALUE_TYPES[parsed.type] ?: Barcode.TYPE_UNKNOWN, result.text, parsed.displayResult, rawBytes(result), bounds(result))
    }
  }

  private fun rawBytes(result: Result): ByteArray {
    @Suppress("UNCHECKED_CAST")
    val segments = result.resultMetadata?.get(ResultMetadataType.BYTE_SEGMENTS) as? List<ByteArray>
    return segments?.reduce { all, next -> all + next } ?: result.text.toByteArray(Charsets.UTF_8)
  }

  private fun bounds(result: Result): Rect? {
    val points = result.resultPoints?.filterNotNull().orEmpty()
    if (points.isEmpty()) return null
    // ZXing gives a one-dimensional code only the points on the row it was read along, so this box
    // can have almost no height. ML Kit's box encloses the whole printed code.
    return Rect(
      points.minOf { it.x }.toInt(),
      points.minOf { it.y }.toInt(),
      points.maxOf { it.x }.toInt(),
      points.maxOf { it.y }.toInt()
    )
  }

  companion object {
    val FORMATS = listOf(
      Barcode.FORMAT_CODE_128 to BarcodeFormat.CODE_128,
      Barcode.FORMAT_CODE_39 to BarcodeFormat.CODE_39,
      Barcode.FORMAT_CODE_93 to BarcodeFormat.CODE_93,
      Barcode.FORMAT_CODABAR to BarcodeFormat.CODABAR,
      Barcode.FORMAT_DATA_MATRIX to BarcodeFormat.DATA_MATRIX,
      Barcode.FORMAT_EAN_13 to BarcodeFormat.EAN_13,
      Barcode.FORMAT_EAN_8 to BarcodeFormat.EAN_8,
      Barcode.FORMAT_ITF to BarcodeFormat.ITF,
      Barcode.FORMAT_QR_CODE to BarcodeFormat.QR_CODE,
      Barcode.FORMAT_UPC_A to BarcodeFormat.UPC_A,
      Barcode.FORMAT_UPC_E to BarcodeFormat.UPC_E,
      Barcode.FORMAT_PDF417 to BarcodeFormat.PDF_417,
      Barcode.FORMAT_AZTEC to BarcodeFormat.AZTEC
    )
    /**
     * ZXing has no driver-licence result, so TYPE_DRIVER_LICENSE is never reported here. ML Kit
     * does report it for licences encoded in PDF417.
     */
    val VALUE_TYPES = mapOf(
      ParsedResultType.ADDRESSBOOK to Barcode.TYPE_CONTACT_INFO,
      ParsedResultType.EMAIL_ADDRESS to Barcode.TYPE_EMAIL,
      ParsedResultType.ISBN to Barcode.TYPE_ISBN,
      ParsedResultType.TEL to Barcode.TYPE_PHONE,
      ParsedResultType.PRODUCT to Barcode.TYPE_PRODUCT,
      ParsedResultType.SMS to Barcode.TYPE_SMS,
      ParsedResultType.TEXT to Barcode.TYPE_TEXT,
      ParsedResultType.URI to Barcode.TYPE_URL,
      ParsedResultType.WIFI to Barcode.TYPE_WIFI,
      ParsedResultType.GEO to Barcode.TYPE_GEO,
      ParsedResultType.CALENDAR to Barcode.TYPE_CALENDAR_EVENT
    )
  }
}
