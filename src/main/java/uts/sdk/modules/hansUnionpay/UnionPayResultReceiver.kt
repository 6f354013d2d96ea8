/*
 * Receives the payment result broadcast, matches it to a pending call by request id and runs that
 * call's callbacks on the main dispatcher. The raw text is parsed as JSON where possible, the
 * pending entry is removed before dispatch, and each outcome calls success or fail first and
 * complete second.
 */
package uts.sdk.modules.hansUnionpay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uO

open class UnionPayResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Falls back to the plain "requestId" extra and trims it, so either key sent by the proxy
        // activity can find the entry.
        val requestId = ((intent.getStringExtra(EXTRA_REQUEST_ID) ?: intent.getStringExtra("requestId") ?: "")).trim()
        val code = intent.getStringExtra(EXTRA_CODE) ?: "fail"
        val normalizedCode = normalizePayCode(code)
        val rawStr = intent.getStringExtra(EXTRA_RAW) ?: ""
        // Non-empty text is parsed as JSON; a null parse or a parse error keeps the original
        // string, and empty text stays an empty string.
        val raw: Any? = if (rawStr.length > 0) {
            try {
                JSON.parse(rawStr) ?: rawStr
            } catch (e: Throwable) {
                rawStr
            }
        } else rawStr

        // An unmatched id is only logged, with the code's character codes and a preview of raw; no
        // callback runs.
        val pending = pendingById.get(requestId)
        if (pending == null) {
            warn("[android] received result but no pending matched", _uO(
                "requestId" to requestId,
                "code" to code,
                "normalizedCode" to normalizedCode,
                "codeCodes" to charCodesForLog(code),
                "raw" to previewForLog(raw)
            ))
            return
        }

        // Removing before dispatch means a second broadcast with the same id takes the unmatched
        // path, so callbacks fire once per request.
        pendingById.delete(requestId)

        val result = StartPayResult(code = normalizedCode, raw = raw)
        UTSAndroid.getDispatcher("main").async({
            if (normalizedCode == "success") {
                pending.options.success?.invoke(result)
                pending.options.complete?.invoke(result)
                return@async
            }

            if (normalizedCode == "cancel") {
                val err = createUnionPayError(9002003, result)
                pending.options.fail?.invoke(err)
                pending.options.complete?.invoke(err)
                return@async
            }

            if (normalizedCode == "fail") {
                // Raw text containing "sdk_missing" selects 9002001 and any other failure 9002002,
                // while cancel uses 9002003 and unknown codes 9003001, each error wrapping the
                // result.
                val err = if (rawStr.indexOf("sdk_missing") >= 0) createUnionPayError(9002001, result) else createUnionPayError(9002002, result)
                pending.options.fail?.invoke(err)
                pending.options.complete?.invoke(err)
                return@async
            }

            // Reached only when normalizePayCode returns something other than success, cancel or
            // fail.
            warn("[android] unknown pay code from sdk", _uO(
                "requestId" to requestId,
                "code" to code,
                "normalizedCode" to normalizedCode,
                "codeCodes" to charCodesForLog(code),
                "raw" to previewForLog(raw)
            ))
            val fallbackErr = createUnionPayError(9003001, result)
            pending.options.fail?.invoke(fallbackErr)
            pending.options.complete?.invoke(fallbackErr)
        })
    }
}
