// Stand-in for the UnionPay payment SDK (com.unionpay.UPPayAssistEx), a billing service that is
// not served. It takes no payment: its pay page answers unpaid ("pay_result" = "cancel") to the
// calling activity's onActivityResult. Only a test's own call to answerNextPaymentForTest may make
// the next payment answer otherwise.
package com.unionpay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

object UPPayAssistEx {
  const val VERSION = "stand-in"
  const val REQUEST_CODE = 10
  private var nextAnswer: String? = null

  /** Tests only: the next payment answers [payResult] ("success", "fail") instead of "cancel". */
  @JvmStatic
  fun answerNextPaymentForTest(payResult: String) {
    nextAnswer = payResult
  }

  @JvmStatic
  fun startPay(context: Context, spId: String?, sysProvider: String?, orderInfo: String, mode: String): Int =
    startSEPay(context, spId, sysProvider, orderInfo, mode, null)

  @JvmStatic
  fun startSEPay(context: Context, spId: String?, sysProvider: String?, orderInfo: String, mode: String, seType: String?): Int {
    val answer = nextAnswer ?: "cancel"
    nextAnswer = null
    val intent = Intent(context, UPPayStandInActivity::class.java).putExtra("pay_result", answer)
      .putExtra("tn", orderInfo).putExtra("mode", mode).putExtra("seType", seType)
    (context as Activity).startActivityForResult(intent, REQUEST_CODE)
    return 0
  }
}

/** The stand-in's pay page: it hands its answer back at once. */
class UPPayStandInActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val answer = intent.getStringExtra("pay_result") ?: "cancel"
    setResult(if (answer == "success") RESULT_OK else RESULT_CANCELED, Intent().putExtra("pay_result", answer))
    finish()
  }
}
