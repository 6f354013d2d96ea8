/*
 * Maps barcode formats between bit-flag codes and names, and picks the text for a candidate. Three
 * methods each choose the first non-empty value among raw value, display value and Base64 bytes,
 * in a different order: the result text, the deduplication key and the album label. The format and
 * content checks decide acceptance. Frame helpers test whether a candidate lies inside the frame
 * and order candidates by distance from its center.
 */
package uts.sdk.modules.njScan

internal object NJScanPolicy {
  /**
   * Each code is a distinct power of two, so codes can be combined into a bit mask.
   */
  const val FORMAT_CODE_128 = 1
  const val FORMAT_CODE_39 = 2
  const val FORMAT_CODE_93 = 4
  const val FORMAT_CODABAR = 8
  const val FORMAT_DATA_MATRIX = 16
  const val FORMAT_EAN_13 = 32
  const val FORMAT_EAN_8 = 64
  const val FORMAT_ITF = 128
  const val FORMAT_QR_CODE = 256
  const val FORMAT_UPC_A = 512
  const val FORMAT_UPC_E = 1024
  const val FORMAT_PDF417 = 2048
  const val FORMAT_AZTEC = 4096

  /**
   * The linked map keeps this declaration order for allFormatNames.
   */
  private val codesByName = linkedMapOf(
    "CODE_128" to FORMAT_CODE_128,
    "CODE_39" to FORMAT_CODE_39,
    "CODE_93" to FORMAT_CODE_93,
    "CODABAR" to FORMAT_CODABAR,
    "DATA_MATRIX" to FORMAT_DATA_MATRIX,
    "EAN_13" to FORMAT_EAN_13,
    "EAN_8" to FORMAT_EAN_8,
    "ITF" to FORMAT_ITF,
    "QR_CODE" to FORMAT_QR_CODE,
    "UPC_A" to FORMAT_UPC_A,
    "UPC_E" to FORMAT_UPC_E,
    "PDF417" to FORMAT_PDF417,
    "AZTEC" to FORMAT_AZTEC
  )

  private val namesByCode = codesByName.entries.associate { it.value to it.key }
  val allFormatNames = codesByName.keys

  fun formatCode(name: String): Int? = codesByName[name]

  fun formatName(code: Int): String? = namesByCode[code]

  fun content(candidate: NJScanCandidate): String? {
    return candidate.rawValue?.takeUnless { it.isEmpty() }
      ?: candidate.displayValue?.takeUnless { it.isEmpty() }
      ?: candidate.rawBytesBase64?.takeUnless { it.isEmpty() }
  }

  /**
   * Prefers raw bytes over the display value, so two codes that differ only in their bytes produce
   * different keys.
   */
  fun dedupContent(candidate: NJScanCandidate): String? {
    return candidate.rawValue?.takeUnless { it.isEmpty() }
      ?: candidate.rawBytesBase64?.takeUnless { it.isEmpty() }
      ?: candidate.displayValue?.takeUnless { it.isEmpty() }
  }

  fun albumDisplayLabel(candidate: NJScanCandidate): String {
    return candidate.displayValue?.takeUnless { it.isEmpty() }
      ?: candidate.rawValue?.takeUnless { it.isEmpty() }
      ?: candidate.rawBytesBase64?.takeUnless { it.isEmpty() }
      ?: "二进制内容"
  }

  fun isAccepted(candidate: NJScanCandidate): Boolean {
    return formatName(candidate.formatCode) != null && content(candidate) != null
  }

  fun isInFrame(candidate: NJScanCandidate, frame: NJScanFrame): Boolean {
    // All four edges are inclusive; a center lying exactly on the frame border counts as inside.
    return candidate.centerX >= frame.left &&
      candidate.centerX <= frame.right &&
      candidate.centerY >= frame.top &&
      candidate.centerY <= frame.bottom
  }

  fun sortByFramePriority(
    candidates: Collection<NJScanCandidate>,
    frame: NJScanFrame
  ): List<NJScanCandidate> {
    return candidates.sortedWith(
      compareBy<NJScanCandidate> {
        val dx = it.centerX - frame.centerX
        val dy = it.centerY - frame.centerY
        dx * dx + dy * dy
      }.thenByDescending { it.area }
    )
  }

  fun toNativeResult(candidate: NJScanCandidate, source: String): NJScanNativeResult? {
    // Returns null in exactly the cases where isAccepted is false.
    val format = formatName(candidate.formatCode) ?: return null
    val text = content(candidate) ?: return null
    return NJScanNativeResult(
      text = text,
      rawValue = candidate.rawValue,
      displayValue = candidate.displayValue,
      rawBytesBase64 = candidate.rawBytesBase64,
      format = format,
      valueType = candidate.valueType,
      source = source
    )
  }
}
