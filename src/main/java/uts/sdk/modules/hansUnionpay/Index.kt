/*
 * Android entry points for a UnionPay payment plugin. startPay checks the options, then launches a
 * proxy activity with the transaction number, mode, optional seType and a fresh request id, and
 * reports any error through the options' fail and complete callbacks. Before launching, it
 * registers one app-wide broadcast receiver for the result action and stores the options in
 * pendingById under the request id; startPay itself removes an entry only when the launch throws.
 * info and warn stay silent while the shared logEnabled flag is false, and setLogEnabled also
 * passes the flag on to UnionPayLogger. The ByJs functions turn JSON-object options into typed
 * options and forward them to the same lambdas.
 */
package uts.sdk.modules.hansUnionpay

import android.content.Context
import android.content.IntentFilter
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.charCodeAt
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.indexOf
import io.dcloud.uts.minus
import io.dcloud.uts.slice
import io.dcloud.uts.toLowerCase
import io.dcloud.uts.toString
import java.util.UUID

val UniErrorSubject = "hans-unionpay"

/**
 * Error codes used with createUnionPayError: 9001xxx for bad input in startPay, 9002002 for launch
 * problems, and 9009001 from handlePaymentResult.
 */
val UnionPayErrors: Map<Number, String> = Map<Number, String>(_uA(
	_uA(9001001, "invalid tn"),
	_uA(9001002, "invalid mode"),
	_uA(9002001, "unionpay sdk missing"),
	_uA(9002002, "start pay failed"),
	_uA(9002003, "user canceled"),
	_uA(9003001, "callback parse failed"),
	_uA(9009001, "not supported on this platform")
))

fun createUnionPayError(errCode: Number, data: Any? = null): UnionPayFail {
	return UnionPayFailImpl(errCode, data)
}

val LOG_PREFIX = "[hans-unionpay]"

/**
 * Read by info and warn; it starts as true, so logging is on until setLogEnabled(false) is called.
 */
var logEnabled: Boolean = true

fun _setLogEnabledInternal(enabled: Boolean) {
	logEnabled = enabled
}

fun _isLogEnabledInternal(): Boolean {
	return logEnabled
}

fun info(message: String, data: Any? = null) {
	if (logEnabled == false) {
		return
	}
	if (data != null) {
		console.log(LOG_PREFIX, message, data)
	} else {
		console.log(LOG_PREFIX, message)
	}
}

fun warn(message: String, data: Any? = null) {
	if (logEnabled == false) {
		return
	}
	if (data != null) {
		console.warn(LOG_PREFIX, message, data)
	} else {
		console.warn(LOG_PREFIX, message)
	}
}

/**
 * Returns an empty string for null. If JSON.stringify throws, it falls back to toString(10).
 * Either result is cut to 300 characters: a 350-character JSON string becomes its first 300
 * characters plus "...<truncated>".
 */
fun previewForLog(v: Any?): String {
	if (v == null) {
		return ""
	}
	try {
		val s = JSON.stringify(v)
		return if (s.length > 300) (s.slice(0, 300) + "...<truncated>") else s
	} catch (e: Throwable) {
		val s = "" + v.toString(10)
		return if (s.length > 300) (s.slice(0, 300) + "...<truncated>") else s
	}
}

// Lists the char codes of at most the first 32 characters.
fun charCodesForLog(s: String): String {
	val out = UTSArray<Number>()
	val n: Number = 32
	val len = s.length
	for(i in 0 until len) {
		if (i >= n) {
			break
		}
		out.push(s.charCodeAt(i) ?: 0)
	}
	// A 40-character string lists 32 codes and then the suffix "...+8".
	val suffix = if (len > n) ("...+" + (len - n).toString(10)) else ""
	return "[" + out.join(",") + "]" + suffix
}

// Anything that is neither success nor cancel counts as a failure.
fun normalizePayCode(code: String): String {
	// The substring checks run in order, so "cancel_success" gives "success" and " User_Cancel "
	// gives "cancel".
	val low = code.trim().toLowerCase()
	if (low.indexOf("success") >= 0) {
		return "success"
	}
	if (low.indexOf("cancel") >= 0) {
		return "cancel"
	}
	if (low.indexOf("fail") >= 0) {
		return "fail"
	}
	return "fail"
}

/**
 * Makes ensureReceiver register at most once per process, because nothing here resets it.
 */
var receiverRegistered = false

/**
 * Holds one entry per launch attempt in startPay, keyed by a UUID request id.
 */
val pendingById = Map<String, Pending>()

val ACTION_UNIONPAY_RESULT = "uts.sdk.modules.hansUnionpay.UNIONPAY_RESULT"

val EXTRA_REQUEST_ID = "hans_unionpay_request_id"

val EXTRA_CODE = "code"

val EXTRA_RAW = "raw"

val receiver = UnionPayResultReceiver()

fun ensureReceiver(context: Context) {
	if (receiverRegistered) {
		return
	}
	// The flag is set before the call, so if registerReceiver throws, later calls will not try to
	// register again.
	receiverRegistered = true
	val filter = IntentFilter(ACTION_UNIONPAY_RESULT)
	UnionPayReceiverCompat.registerReceiver(context, receiver, filter)
}

val startPay: (StartPayOptions) -> Unit = { options: StartPayOptions ->
	val tn = (options.tn ?: "").trim()
	val mode = (options.mode ?: "").trim()
	val seType = (options.seType ?: "").trim()
	if (tn.isEmpty()) {
		val fail = createUnionPayError(9001001)
		options.fail?.invoke(fail)
		options.complete?.invoke(fail)
	} else if (mode.isEmpty()) {
		val fail = createUnionPayError(9001002)
		options.fail?.invoke(fail)
		options.complete?.invoke(fail)
	} else {
		val activity = UTSAndroid.getUniActivity()
		if (activity == null) {
			val fail = createUnionPayError(9002002, "no activity")
			options.fail?.invoke(fail)
			options.complete?.invoke(fail)
		} else {
			// The receiver is registered on the application context, not on the activity.
			val appContext = UTSAndroid.getAppContext() as Context
			ensureReceiver(appContext)
			val requestId = UUID.randomUUID().toString()
			// The entry is stored before the launch, so it already exists when the proxy activity
			// starts.
			pendingById.set(requestId, Pending(options))
			info("[android] startPay", _uO("requestId" to requestId, "mode" to mode, "tnLen" to tn.length, "seType" to seType))
			try {
				// A blank seType is passed as null.
				UnionPayProxyActivity.start(activity, tn, mode, requestId, if (seType.length > 0) seType else null)
			} catch (e: Throwable) {
				// The launch failed, so the entry is removed and the failure is reported directly.
				pendingById.delete(requestId)
				val rawMsg = try {
					e.toString(10)
				} catch (_: Throwable) {
					""
				}
				// A missing-activity error from the io.dcloud.uniappx or io.dcloud.HBuilder
				// packages gets a hint about the base being used. Both branches put the message
				// and the original exception into the error data.
				if (rawMsg.indexOf("Unable to find explicit activity class") >= 0) {
					val pkg = appContext.packageName
					val extra = if (pkg == "io.dcloud.uniappx" || pkg == "io.dcloud.HBuilder") {
						"Unable to start UnionPayProxyActivity. You are likely running with 标准基座 (package=" + pkg + "), which cannot merge this plugin's AndroidManifest/Activities. Please switch to 自定义基座 or 云打包 and reinstall the app."
					} else {
						"Unable to start UnionPayProxyActivity. Please ensure this plugin's AndroidManifest has been merged (自定义基座/云打包) and reinstall the app."
					}
					val fail = createUnionPayError(9002002, object : UTSJSONObject() {
						var message: String
						var cause: Throwable
						init {
							this.message = extra
							this.cause = e
						}
					})
					options.fail?.invoke(fail)
					options.complete?.invoke(fail)
				} else {
					val fail = createUnionPayError(9002002, object : UTSJSONObject() {
						var message: String
						var cause: Throwable
						init {
							this.message = rawMsg
							this.cause = e
						}
					})
					options.fail?.invoke(fail)
					options.complete?.invoke(fail)
				}
			}
		}
	}
}

/**
 * Always reports 9009001, through complete only; fail is never called.
 */
val handlePaymentResult: (HandlePaymentResultOptions) -> Unit = { options: HandlePaymentResultOptions ->
	val fail = createUnionPayError(9009001, "android does not use handlePaymentResult")
	options.complete?.invoke(fail)
}

val setLogEnabled: (Boolean) -> Unit = { enabled: Boolean ->
	_setLogEnabledInternal(enabled)
	try {
		// A failure inside UnionPayLogger is swallowed, and the local flag has already been
		// updated by then.
		UnionPayLogger.setEnabled(enabled)
	} catch (_: Throwable) {}
}

val isLogEnabled: () -> Boolean = { -> _isLogEnabledInternal() }

/**
 * Wraps the JS callbacks in typed lambdas so the same startPay path is used.
 */
fun startPayByJs(options: StartPayOptionsJSONObject) {
	startPay(StartPayOptions(tn = options.tn, mode = options.mode, scheme = options.scheme, seType = options.seType, success = { res: StartPayResult ->
		options.success?.invoke(res)
	}, fail = { res: UnionPayFail ->
		options.fail?.invoke(res)
	}, complete = { res: Any? ->
		options.complete?.invoke(res)
	}))
}

fun handlePaymentResultByJs(options: HandlePaymentResultOptionsJSONObject) {
	handlePaymentResult(HandlePaymentResultOptions(url = options.url, complete = { res: Any ->
		options.complete?.invoke(res)
	}))
}

fun setLogEnabledByJs(enabled: Boolean) {
	setLogEnabled(enabled)
}

fun isLogEnabledByJs(): Boolean {
	return isLogEnabled()
}
