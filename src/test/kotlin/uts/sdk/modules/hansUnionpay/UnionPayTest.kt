/*
 * Tests the UnionPay plugin end to end against UPPayStandInActivity and UPPayAssistEx from
 * com.unionpay, with Robolectric playing the system. runPayment builds the proxy from the intent
 * startPay started, builds the pay page from the proxy's request, returns the page's result to the
 * proxy and drains the main looper. Callbacks record into calls. Other tests send result
 * broadcasts by hand to check matching by request id, and cover argument checks, the log helpers
 * and the log switch.
 */
package uts.sdk.modules.hansUnionpay

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.unionpay.UPPayAssistEx
import com.unionpay.UPPayStandInActivity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UnionPayTest {
  private lateinit var host: Activity
  private val calls = mutableListOf<Pair<String, Any?>>()

  @Before
  fun attachHost() {
    host = Robolectric.buildActivity(Activity::class.java).setup().get()
    UTSAndroid.attachHost(host.application, host)
    // Robolectric gives each test a new application, while the plugin registers once per process.
    receiverRegistered = false
  }

  /**
   * seType stays null unless given, so startPay receives a blank value.
   */
  private fun payOptions(tn: String, mode: String, seType: String? = null) = StartPayOptionsJSONObject().also {
    it.tn = tn
    it.mode = mode
    it.seType = seType
    it.success = UTSCallback { args -> calls += "success" to args[0] }
    it.fail = UTSCallback { args -> calls += "fail" to args[0] }
    it.complete = UTSCallback { args -> calls += "complete" to args[0] }
  }

  /** Plays the system: starts the proxy, runs the stand-in's pay page, hands its result back. */
  private fun runPayment(): Intent {
    val proxy = Robolectric.buildActivity(UnionPayProxyActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    val request = shadowOf(proxy).nextStartedActivityForResult
    val payPage = Robolectric.buildActivity(UPPayStandInActivity::class.java, request.intent).setup().get()
    shadowOf(proxy).receiveResult(request.intent, shadowOf(payPage).resultCode, shadowOf(payPage).resultIntent)
    // Drains the main looper so the result, and the callbacks it leads to, run before the
    // assertions.
    shadowOf(Looper.getMainLooper()).idle()
    // Returns the pay page's request so a test can read its extras.
    return request.intent
  }

  @Test
  fun startPayEndsUnpaidWithCancel() {
    // Without arming, the pay page answers as unpaid, which ends in fail 9002003 and then complete
    // with the same error object.
    startPayByJs(payOptions("TN0001", "01"))
    runPayment()
    assertEquals(listOf("fail", "complete"), calls.map { it.first })
    val error = calls[0].second as UnionPayFail
    assertEquals(9002003, error.errCode)
    assertEquals("user canceled", error.errMsg)
    assertEquals(error, calls[1].second)
  }

  @Test
  fun startPaySucceedsWhenTheTestArmsTheStandIn() {
    // Arms the pay page to answer success for the next payment; the result's raw object then
    // carries pay_result.
    UPPayAssistEx.answerNextPaymentForTest("success")
    startPayByJs(payOptions("TN0002", "00"))
    runPayment()
    assertEquals(listOf("success", "complete"), calls.map { it.first })
    val result = calls[0].second as StartPayResult
    assertEquals("success", result.code)
    assertEquals("success", (result.raw as UTSJSONObject)["pay_result"])
  }

  @Test
  fun seTypeGoesToStartSEPay() {
    startPayByJs(payOptions("TN0003", "01", seType = "02"))
    // The seType given to startPay arrives as the "seType" extra of the pay page's request.
    assertEquals("02", runPayment().getStringExtra("seType"))
  }

  @Test
  fun invalidArgumentsFailAtOnce() {
    startPayByJs(payOptions(" ", "01"))
    startPayByJs(payOptions("TN0004", ""))
    UTSAndroid.attachHost(host.application, null)
    startPayByJs(payOptions("TN0005", "01"))
    // " " trims to empty and gives 9001001, an empty mode gives 9001002, and no activity gives
    // 9002002; each failure is a fail and then a complete.
    assertEquals(listOf(9001001, 9001001, 9001002, 9001002, 9002002, 9002002), calls.map { (it.second as UnionPayFail).errCode })
  }

  private fun broadcast(requestId: String, code: String, raw: String) {
    host.sendBroadcast(
      Intent(ACTION_UNIONPAY_RESULT).setPackage(host.packageName)
        .putExtra(EXTRA_REQUEST_ID, requestId).putExtra(EXTRA_CODE, code).putExtra(EXTRA_RAW, raw)
    )
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun receiverMapsCodesAndIgnoresUnknownRequests() {
    startPayByJs(payOptions("TN0006", "01"))
    // The request id travels on the proxy's start intent and is the key the receiver matches on.
    val requestId = shadowOf(host).nextStartedActivity.getStringExtra(EXTRA_REQUEST_ID)!!
    // An unknown request id reaches no callbacks.
    broadcast("no-such-request", "success", "{}")
    assertTrue(calls.isEmpty())
    // A code of "FAIL" with raw "sdk_missing" maps to 9002001.
    broadcast(requestId, "FAIL", "sdk_missing")
    assertEquals(9002001, (calls[0].second as UnionPayFail).errCode)
    broadcast(requestId, "success", "{}")
    // Still two calls, the fail and complete from before, so a request id is answered only once.
    assertEquals(2, calls.size)
  }

  @Test
  fun payCodesAndLogHelpers() {
    // Codes are trimmed and lowercased before matching, so " Success " is "success".
    assertEquals("success", normalizePayCode(" Success "))
    assertEquals("cancel", normalizePayCode("user_cancel"))
    assertEquals("fail", normalizePayCode("whatever"))
    // "hi" lists char codes 104 and 105.
    assertEquals("[104,105]", charCodesForLog("hi"))
    assertEquals("...+8", charCodesForLog("x".repeat(40)).substringAfter("]"))
    assertEquals("", previewForLog(null))
    // 400 characters are cut to 300 and followed by the marker.
    assertEquals(300 + "...<truncated>".length, previewForLog("y".repeat(400)).length)
  }

  @Test
  fun handlePaymentResultAndLogSwitch() {
    val options = HandlePaymentResultOptionsJSONObject()
    options.url = "upwallet://x"
    options.complete = UTSCallback { args -> calls += "complete" to args[0] }
    handlePaymentResultByJs(options)
    // handlePaymentResult answers only through complete, with 9009001.
    assertEquals(9009001, (calls.single().second as UnionPayFail).errCode)
    setLogEnabledByJs(false)
    assertFalse(isLogEnabledByJs())
    // The native logger follows the module's switch.
    assertFalse(UnionPayLogger.isEnabled())
    setLogEnabledByJs(true)
    assertTrue(isLogEnabledByJs() && UnionPayLogger.isEnabled())
  }
}
