/*
 * Connects a native Android barcode scanner to script callers, keeping one NativeBridgeState per
 * session id in bridgeSessions. _nativeScan registers the session on the main dispatcher, then
 * opens NJScanNative with three callbacks that route results, failures and completion back by
 * session id. Native strings and codes are checked against fixed whitelists, and anything unknown
 * becomes error 9011005. Results and errors are buffered in the state until the completion
 * callback picks one terminal event, which deliverTerminalEvent sends after removing the session.
 * _nativeCloseScan and the two ByJs wrappers let callers stop a session and get an
 * acknowledgement.
 */
package uts.sdk.modules.njScan

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSNumber
import io.dcloud.uts.compareTo
import io.dcloud.uts.numberEquals

/**
 * Shared by every function below. Entries are added only by _nativeScan and removed only by
 * takeBridgeState, so a missing id means the session has already ended or was never started.
 */
val bridgeSessions: Map<String, NativeBridgeState> = Map()

/**
 * Leaves the entry in place, for handlers that record state or deliver non-terminal events while
 * the session goes on.
 */
fun getBridgeState(sessionId: String): NativeBridgeState? {
  if (!bridgeSessions.has(sessionId)) return null
  return bridgeSessions.get(sessionId)!!
}

/**
 * Removes the entry before returning, so any later callback or close request for the same id finds
 * nothing and does nothing.
 */
fun takeBridgeState(sessionId: String): NativeBridgeState? {
  if (!bridgeSessions.has(sessionId)) return null
  val state = bridgeSessions.get(sessionId)!!
  bridgeSessions.delete(sessionId)
  return state
}

/**
 * Non-terminal delivery: the session stays registered, and a throwing listener cannot abort the
 * native callback that called this.
 */
fun deliverEvent(state: NativeBridgeState, event: NativeScanEvent) {
  val listener = state.listener
  if (listener != null) {
    try {
      listener.invoke(event)
    } catch (_: Throwable) {
      // 忽略监听器抛出的异常
    }
  }
}

fun deliverCloseAcknowledgement(
  listener: (NativeCloseAcknowledgement) -> Unit,
  sessionId: String,
  status: String,
  cleanupConfirmed: Boolean,
) {
  val acknowledgement = NativeCloseAcknowledgement(
    sessionId = sessionId,
    status = status,
    cleanupConfirmed = cleanupConfirmed,
  )
  try {
    listener.invoke(acknowledgement)
  } catch (_: Throwable) {
    // 忽略监听器抛出的异常
  }
}

/**
 * Only one call per session can get past takeBridgeState; a second terminal delivery for the same
 * id returns at once. Both listeners are cleared from the state before being invoked. A waiting
 * close listener is acknowledged before the scan listener sees the terminal event.
 */
fun deliverTerminalEvent(sessionId: String, event: NativeScanEvent) {
  val state = takeBridgeState(sessionId) ?: return
  val listener = state.listener
  val closeListener = state.closeListener
  state.listener = null
  state.closeListener = null
  if (closeListener != null) {
    deliverCloseAcknowledgement(
      closeListener,
      sessionId,
      "active-cleaned",
      true
    )
  }
  if (listener != null) {
    try {
      listener.invoke(event)
    } catch (_: Throwable) {
      // 忽略监听器抛出的异常
    }
  }
}

/**
 * This and the next three mappers are whitelists that pass known values through unchanged and
 * return null for anything else, which makes the caller reject the whole native object.
 */
fun mapBarcodeFormat(value: String): String? {
  return when (value) {
    "QR_CODE" -> "QR_CODE"
    "DATA_MATRIX" -> "DATA_MATRIX"
    "AZTEC" -> "AZTEC"
    "PDF417" -> "PDF417"
    "CODE_128" -> "CODE_128"
    "CODE_39" -> "CODE_39"
    "CODE_93" -> "CODE_93"
    "EAN_13" -> "EAN_13"
    "EAN_8" -> "EAN_8"
    "UPC_A" -> "UPC_A"
    "UPC_E" -> "UPC_E"
    "ITF" -> "ITF"
    "CODABAR" -> "CODABAR"
    else -> null
  }
}

fun mapBarcodeValueType(value: String): String? {
  return when (value) {
    "URL" -> "URL"
    "TEXT" -> "TEXT"
    "PHONE" -> "PHONE"
    "EMAIL" -> "EMAIL"
    "SMS" -> "SMS"
    "WIFI" -> "WIFI"
    "GEO" -> "GEO"
    "PRODUCT" -> "PRODUCT"
    "ISBN" -> "ISBN"
    "CONTACT_INFO" -> "CONTACT_INFO"
    "CALENDAR_EVENT" -> "CALENDAR_EVENT"
    "DRIVER_LICENSE" -> "DRIVER_LICENSE"
    "UNKNOWN" -> "UNKNOWN"
    else -> null
  }
}

fun mapScanSource(value: String): String? {
  if (value == "camera") {
    return "camera"
  }
  if (value == "album") {
    return "album"
  }
  return null
}

fun mapCompleteReason(value: String): String? {
  return when (value) {
    "success" -> "success"
    "interrupted" -> "interrupted"
    "cancel" -> "cancel"
    "error" -> "error"
    "programmatic" -> "programmatic"
    else -> null
  }
}

/**
 * Known codes pass through; any other value falls back to 9011005, e.g. 42 gives 9011005 while
 * 9011003 stays 9011003.
 */
fun mapNativeErrorCode(code: Int): Number {
  val number: Number = UTSNumber.from(code)
  if (number numberEquals 9011001) {
    return 9011001
  }
  if (number numberEquals 9011002) {
    return 9011002
  }
  if (number numberEquals 9011003) {
    return 9011003
  }
  if (number numberEquals 9011004) {
    return 9011004
  }
  if (number numberEquals 9011005) {
    return 9011005
  }
  return 9011005
}

/**
 * Format, value type and source are all required, so one unknown value returns null. The three
 * optional fields are copied only when non-null and otherwise keep ScanResult's defaults.
 */
fun mapNativeResult(nativeResult: NJScanNativeResult): ScanResult? {
  val format = mapBarcodeFormat(nativeResult.format)
  val valueType = mapBarcodeValueType(nativeResult.valueType)
  val source = mapScanSource(nativeResult.source)

  if (
    format == null ||
    valueType == null ||
    source == null
  ) {
    return null
  }

  val result = ScanResult(
    text = nativeResult.text,
    format = format,
    valueType = valueType,
    source = source,
  )

  val rawValue = nativeResult.rawValue
  if (rawValue != null) {
    result.rawValue = rawValue
  }

  val displayValue = nativeResult.displayValue
  if (displayValue != null) {
    result.displayValue = displayValue
  }

  val rawBytesBase64 = nativeResult.rawBytesBase64
  if (rawBytesBase64 != null) {
    result.rawBytesBase64 = rawBytesBase64
  }

  return result
}

/**
 * Returns null when the reason is unknown or a number is negative, e.g. count -1 with reason
 * "cancel" is rejected.
 */
fun mapNativeCompletion(nativeCompletion: NJScanCompletion): ScanCompleteResult? {
  val reason = mapCompleteReason(nativeCompletion.reason)
  val count: Number = UTSNumber.from(nativeCompletion.count)
  val durationMs: Number = UTSNumber.from(nativeCompletion.durationMs)
  if (
    reason == null ||
    count < 0 ||
    durationMs < 0
  ) {
    return null
  }
  return ScanCompleteResult(
    reason = reason,
    count = count,
    durationMs = durationMs,
  )
}

/**
 * Used when the completion could not be mapped. It forces reason "error" and clamps negatives,
 * e.g. count -2, durationMs 800 gives count 0, durationMs 800.
 */
fun nativeErrorCompletion(nativeCompletion: NJScanCompletion): ScanCompleteResult {
  val count: Number = UTSNumber.from(nativeCompletion.count)
  val durationMs: Number = UTSNumber.from(nativeCompletion.durationMs)
  return ScanCompleteResult(
    reason = "error",
    count = if (count < 0) 0 else count,
    durationMs = if (durationMs < 0) 0 else durationMs,
  )
}

/**
 * Keeps the counts that passed validation but forces reason "error", because an error was recorded
 * before completion arrived.
 */
fun errorCompletionFromMapped(completion: ScanCompleteResult): ScanCompleteResult {
  return ScanCompleteResult(
    reason = "error",
    count = completion.count,
    durationMs = completion.durationMs,
  )
}

/**
 * Used when no native completion will ever arrive, so the counts are zero. It goes through
 * deliverTerminalEvent, so it reaches the listener only while the session is still registered.
 */
fun emitSyntheticTerminalError(sessionId: String, errorCode: Number, errorDetail: String) {
  deliverTerminalEvent(
    sessionId,
    NativeScanEvent(
      sessionId = sessionId,
      type = "terminal-error",
      result = null,
      errorCode = errorCode,
      errorDetail = errorDetail,
      completion = ScanCompleteResult(
        reason = "error",
        count = 0,
        durationMs = 0,
      ),
      true,
    ),
  )
}

/**
 * The error is recorded even when a close is already in flight, so the later completion is
 * reported as 9011005 whatever it says. The closeRequested flag keeps close from being called
 * twice, and it is reset if close throws so another close attempt can proceed.
 */
fun requestNativeCloseForBridgeError(sessionId: String, detail: String) {
  val bridgeState = getBridgeState(sessionId) ?: return
  bridgeState.pendingResult = null
  bridgeState.pendingErrorCode = 9011005
  bridgeState.pendingErrorDetail = detail
  if (bridgeState.closeRequested) return
  bridgeState.closeRequested = true
  try {
    NJScanNative.close()
  } catch (_: Throwable) {
    bridgeState.closeRequested = false
  }
}

fun handleNativeResult(sessionId: String, nativeResult: NJScanNativeResult) {
  val bridgeState = getBridgeState(sessionId) ?: return
  // Once an error is pending, later results are dropped because the session can only end in error.
  if (bridgeState.pendingErrorCode != null) return
  val result = mapNativeResult(nativeResult)
  if (result == null) {
    requestNativeCloseForBridgeError(sessionId, "原生扫码结果无法映射")
    return
  }
  // Continuous mode sends each result at once. One-shot mode keeps only the latest result until
  // handleNativeCompletion decides the outcome.
  if (bridgeState.continuous) {
    deliverEvent(
      bridgeState,
      NativeScanEvent(
        sessionId = sessionId,
        type = "result",
        result = result,
      ),
    )
  } else {
    bridgeState.pendingResult = result
  }
}

/**
 * Only records the failure and drops any buffered result. The terminal event waits for the native
 * completion callback.
 */
fun handleNativeFailure(sessionId: String, code: Int, detail: String) {
  val bridgeState = getBridgeState(sessionId) ?: return
  bridgeState.pendingResult = null
  bridgeState.pendingErrorCode = mapNativeErrorCode(code)
  bridgeState.pendingErrorDetail = detail
}

/**
 * Order of precedence: a pending error, then a buffered one-shot result, then the completion
 * alone. Each branch ends the session through deliverTerminalEvent.
 */
fun handleNativeCompletion(sessionId: String, nativeCompletion: NJScanCompletion) {
  val bridgeState = getBridgeState(sessionId) ?: return
  val mappedCompletion = mapNativeCompletion(nativeCompletion)

  // The completion's counts are kept when they map cleanly. Otherwise they are clamped, but the
  // reported code stays the recorded one.
  if (bridgeState.pendingErrorCode != null) {
    val completion = if (mappedCompletion == null) {
      nativeErrorCompletion(nativeCompletion)
    } else {
      errorCompletionFromMapped(mappedCompletion)
    }
    deliverTerminalEvent(
      sessionId,
      NativeScanEvent(
        sessionId = sessionId,
        type = "terminal-error",
        errorCode = bridgeState.pendingErrorCode!!,
        errorDetail = bridgeState.pendingErrorDetail,
        completion = completion,
      ),
    )
    return
  }

  // A buffered result becomes terminal-success only with a mapped "success" completion, e.g. a
  // pending result with reason "cancel" ends as terminal-error 9011005.
  if (bridgeState.pendingResult != null) {
    if (mappedCompletion == null) {
      deliverTerminalEvent(
        sessionId,
        NativeScanEvent(
          sessionId = sessionId,
          type = "terminal-error",
          errorCode = 9011005,
          errorDetail = "一次性扫码终态不完整",
          completion = nativeErrorCompletion(nativeCompletion),
        ),
      )
      return
    }
    if (mappedCompletion.reason != "success") {
      deliverTerminalEvent(
        sessionId,
        NativeScanEvent(
          sessionId = sessionId,
          type = "terminal-error",
          errorCode = 9011005,
          errorDetail = "一次性扫码终态不完整",
          completion = nativeErrorCompletion(nativeCompletion),
        ),
      )
      return
    }
    deliverTerminalEvent(
      sessionId,
      NativeScanEvent(
        sessionId = sessionId,
        type = "terminal-success",
        result = bridgeState.pendingResult!!,
        completion = mappedCompletion,
      ),
    )
    return
  }

  if (mappedCompletion == null) {
    deliverTerminalEvent(
      sessionId,
      NativeScanEvent(
        sessionId = sessionId,
        type = "terminal-error",
        errorCode = 9011005,
        errorDetail = "原生扫码完成事件无法映射",
        completion = nativeErrorCompletion(nativeCompletion),
      ),
    )
    return
  }

  // With no result and no recorded failure, "success" or "error" is inconsistent. Only
  // "interrupted", "cancel" and "programmatic" reach a plain "complete" event.
  if (
    mappedCompletion.reason == "success" ||
    mappedCompletion.reason == "error"
  ) {
    deliverTerminalEvent(
      sessionId,
      NativeScanEvent(
        sessionId = sessionId,
        type = "terminal-error",
        errorCode = 9011005,
        errorDetail = "原生扫码完成事件无法映射",
        completion = nativeErrorCompletion(nativeCompletion),
      ),
    )
    return
  }

  deliverTerminalEvent(
    sessionId,
    NativeScanEvent(
      sessionId = sessionId,
      type = "complete",
      completion = mappedCompletion,
    ),
  )
}

/**
 * Runs entirely on the main dispatcher. Every failure to start becomes a terminal-error event on
 * the listener rather than an exception to the caller.
 */
fun _nativeScan(
  sessionId: String,
  nativeOptions: NativeScanOptions,
  listener: (NativeScanEvent) -> Unit
) {
  UTSAndroid.getDispatcher("main").async({
    // Registered before open so that the native callbacks and the synthetic errors below can find
    // the session. An existing entry with the same id is replaced.
    bridgeSessions.set(
      sessionId,
      NativeBridgeState(
        nativeOptions.continuous,
        listener,
      ),
    )

    try {
      val activity = UTSAndroid.getUniActivity()
      if (
        activity == null
      ) {
        emitSyntheticTerminalError(sessionId, 9011003, "无法获取宿主 Activity")
        return@async
      }

      val started = NJScanNative.open(
        activity,
        NJScanConfig(
          continuous = nativeOptions.continuous,
          duplicateIntervalMs = nativeOptions.duplicateIntervalMs.toLong(),
          formats = nativeOptions.formats.toTypedArray(),
          scanArea = nativeOptions.scanArea,
          initialTorch = nativeOptions.initialTorch,
          orientation = nativeOptions.orientation,
          vibrate = nativeOptions.vibrate,
          beep = nativeOptions.beep,
          title = nativeOptions.title,
          hint = nativeOptions.hint,
          themeColor = nativeOptions.themeColor,
        ),
        { nativeResult -> handleNativeResult(sessionId, nativeResult) },
        { code, detail -> handleNativeFailure(sessionId, code, detail) },
        { nativeCompletion -> handleNativeCompletion(sessionId, nativeCompletion) },
      )
      // When open returns false, 9011002 is sent and the session entry is removed.
      if (!started) {
        emitSyntheticTerminalError(sessionId, 9011002, "原生扫码会话已存在")
      }
    } catch (_: Throwable) {
      // Any throw while building the config or opening is reported as 9011005, which also ends the
      // session.
      emitSyntheticTerminalError(sessionId, 9011005, "Android UTS 桥接调用失败")
    }
  }, null)
}

/**
 * The acknowledgement "active-cleaned" is not sent here; it comes from deliverTerminalEvent once
 * the native completion ends the session.
 */
fun _nativeCloseScan(
  sessionId: String,
  listener: (NativeCloseAcknowledgement) -> Unit
) {
  UTSAndroid.getDispatcher("main").async({
    val bridgeState = getBridgeState(sessionId)
    // The session already ended, so cleanup is confirmed at once.
    if (bridgeState == null) {
      deliverCloseAcknowledgement(listener, sessionId, "already-cleaned", true)
      return@async
    }

    // A close already in flight, including one started by requestNativeCloseForBridgeError, keeps
    // the first waiting listener. Any further caller gets "not-confirmed" straight away.
    if (bridgeState.closeRequested) {
      if (bridgeState.closeListener == null) {
        bridgeState.closeListener = listener
      } else {
        deliverCloseAcknowledgement(listener, sessionId, "not-confirmed", false)
      }
      return@async
    }

    // The listener is stored before close is called so the terminal delivery can acknowledge it.
    bridgeState.closeListener = listener
    bridgeState.closeRequested = true
    try {
      NJScanNative.close()
    } catch (_: Throwable) {
      // If close throws, the state is rolled back so a later close request can try again.
      bridgeState.closeRequested = false
      bridgeState.closeListener = null
      deliverCloseAcknowledgement(listener, sessionId, "not-confirmed", false)
    }
  }, null)
}

fun _nativeScanByJs(
  sessionId: String,
  nativeOptions: NativeScanOptionsJSONObject,
  listener: UTSCallback
) {
  // Copies the script-side option object field by field into the typed options that _nativeScan
  // expects.
  val options = NativeScanOptions(
    continuous = nativeOptions.continuous,
    duplicateIntervalMs = nativeOptions.duplicateIntervalMs,
    formats = nativeOptions.formats,
    scanArea = nativeOptions.scanArea,
    initialTorch = nativeOptions.initialTorch,
    orientation = nativeOptions.orientation,
    vibrate = nativeOptions.vibrate,
    beep = nativeOptions.beep,
    title = nativeOptions.title,
    hint = nativeOptions.hint,
    themeColor = nativeOptions.themeColor,
  )
  // 复用同一回调对象上缓存的 Kotlin 函数
  if (listener.fnJS == null) {
    listener.fnJS = { event: NativeScanEvent -> listener.invoke(event) }
  }
  // The cached function is passed on, so every event reaches the script callback through
  // listener.invoke.
  _nativeScan(sessionId, options, listener.fnJS as (NativeScanEvent) -> Unit)
}

fun _nativeCloseScanByJs(
  sessionId: String,
  listener: UTSCallback
) {
  // Same caching as the scan wrapper, but the cached function forwards close acknowledgements.
  if (listener.fnJS == null) {
    listener.fnJS = { acknowledgement: NativeCloseAcknowledgement ->
      listener.invoke(acknowledgement)
    }
  }
  _nativeCloseScan(
    sessionId,
    listener.fnJS as (NativeCloseAcknowledgement) -> Unit
  )
}
