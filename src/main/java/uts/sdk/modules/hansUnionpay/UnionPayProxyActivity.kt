/*
 * Bridge activity that launches the payment SDK and relays its outcome by broadcast. start() packs
 * tn, mode, request id and seType into the intent, and onCreate validates them and calls
 * UnionPaySdkInvoker.startPay. The SDK's reply arrives in onActivityResult, which maps it to
 * success, fail or cancel and builds a JSON payload. sendResult broadcasts the code, that JSON and
 * the request id within this app's package, and the activity finishes after each result it sends.
 */
package uts.sdk.modules.hansUnionpay

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.dcloud.uts.toString
import java.util.Locale
import org.json.JSONObject

class UnionPayProxyActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras become empty strings so the single check below catches both absent and
        // blank arguments; only seType may stay null.
        val tn = getIntent()!!.getStringExtra(EXTRA_TN) ?: ""
        val mode = getIntent()!!.getStringExtra(EXTRA_MODE) ?: ""
        val requestId = getIntent()!!.getStringExtra(EXTRA_REQUEST_ID) ?: ""
        val seType = getIntent()!!.getStringExtra(EXTRA_SE_TYPE)
        UnionPayLogger.log("proxy onCreate requestId=" + requestId + " mode=" + mode + " seType=" + (seType ?: "") + " tnLen=" + tn.length)

        // Any blank argument ends the flow at once with a fail result whose raw text is "invalid
        // args".
        if (tn.isEmpty() || mode.isEmpty() || requestId.isEmpty()) {
            UnionPayLogger.warn("invalid args in proxy activity")
            sendResult(requestId, "fail", "invalid args")
            finish()
            return
        }

        // A non-null return is treated as an error message and sent as the raw text of a fail
        // result; null means the SDK was started and the activity stays open until
        // onActivityResult.
        val startRet = UnionPaySdkInvoker.startPay(this, tn, mode, seType)
        if (startRet != null) {
            UnionPayLogger.warn("startPay returned error=" + startRet)
            sendResult(requestId, "fail", startRet)
            finish()
            return
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request id comes from the intent that launched this activity, not from the SDK's
        // result data.
        val requestId = getIntent()!!.getStringExtra(EXTRA_REQUEST_ID) ?: ""

        val extras = data?.getExtras()
        // Trimmed and blank-to-null, so a value of only spaces and an absent key both fall through
        // to the resultCode fallback below.
        val payResultValue: String? = extras?.getString("pay_result")?.trim()?.let { if (it.isEmpty()) null else it }
        val errorDetail = extras?.getString("error_detail")
        val extrasKeys = if (extras != null) {
            try {
                extras.keySet()?.joinToString(",") ?: ""
            } catch (e: Throwable) {
                ""
            }
        } else {
            ""
        }

        UnionPayLogger.log("onActivityResult requestId=" + requestId + " requestCode=" + requestCode + " resultCode=" + resultCode + " pay_result=" + payResultValue + " error_detail=" + (errorDetail ?: "") + " extrasKeys=" + extrasKeys)

        // Matched case-insensitively, so "SUCCESS" gives "success". Without a recognized
        // pay_result, RESULT_CANCELED gives "cancel" and any other result code gives "fail", e.g.
        // no pay_result with RESULT_OK yields "fail".
        val code: String = when (payResultValue?.lowercase(Locale.ROOT)) {
            "success" -> "success"
            "fail" -> "fail"
            "cancel" -> "cancel"
            else -> if (resultCode != Activity.RESULT_CANCELED) "fail" else "cancel"
        }

        // Copies every extra as a string so SDK keys not handled above still reach the caller; an
        // error while reading them leaves this object partly filled instead of aborting the
        // result.
        val extrasJson = JSONObject()
        try {
            val keys = extras?.keySet()
            if (keys != null) {
                for (k in keys) {
                    val v = extras?.get(k)
                    extrasJson.put(k, if (v != null) v.toString(10) else null)
                }
            }
        } catch (e: Throwable) {}

        // In org.json, putting a null value removes the key, so an absent pay_result, result_data
        // or error_detail is simply missing from this JSON.
        val resultJson = JSONObject()
        resultJson.put("pay_result", payResultValue)
        resultJson.put("result_data", extras?.getString("result_data"))
        resultJson.put("error_detail", errorDetail)
        resultJson.put("extras", extrasJson)
        resultJson.put("request_code", requestCode)
        resultJson.put("result_code", resultCode)

        val raw = resultJson.toString()

        sendResult(requestId, code, raw)
        finish()
    }

    private fun sendResult(requestId: String, code: String, raw: String) {
        val intent = Intent(ACTION_RESULT)
        // Restricting the broadcast to this app's package keeps it from being delivered to
        // receivers in other apps.
        intent.setPackage(applicationContext.getPackageName())
        intent.putExtra(EXTRA_REQUEST_ID, requestId)
        // The id is also sent under the plain "requestId" key, which the result receiver reads as
        // a fallback.
        intent.putExtra("requestId", requestId)
        intent.putExtra(EXTRA_CODE, code)
        intent.putExtra(EXTRA_RAW, raw)
        sendBroadcast(intent)
    }

    companion object {
        const val ACTION_RESULT: String = "uts.sdk.modules.hansUnionpay.UNIONPAY_RESULT"
        const val EXTRA_TN: String = "hans_unionpay_tn"
        const val EXTRA_MODE: String = "hans_unionpay_mode"
        const val EXTRA_REQUEST_ID: String = "hans_unionpay_request_id"
        const val EXTRA_SE_TYPE: String = "hans_unionpay_se_type"
        const val EXTRA_CODE: String = "code"
        const val EXTRA_RAW: String = "raw"

        @JvmStatic
        fun start(activity: Activity, tn: String, mode: String, requestId: String, seType: String?) {
            val intent = Intent(activity, UnionPayProxyActivity::class.java)
            intent.putExtra(EXTRA_TN, tn)
            intent.putExtra(EXTRA_MODE, mode)
            intent.putExtra(EXTRA_REQUEST_ID, requestId)
            intent.putExtra(EXTRA_SE_TYPE, seType)
            activity.startActivity(intent)
        }
    }
}
