package uts.sdk.modules.njScan

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import java.time.Duration
import android.view.View
import androidx.camera.lifecycle.ProcessCameraProvider
import org.junit.After
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Plays the uni-app host and the Android system around one scan session. */
internal class ScanHarness(cameraGranted: Boolean = true) {
  val host: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val events = mutableListOf<NativeScanEvent>()
  val acknowledgements = mutableListOf<NativeCloseAcknowledgement>()
  var page: ActivityController<NJScanActivity>? = null

  init {
    UTSAndroid.attachHost(host.application, host)
    if (cameraGranted) shadowOf(host.application).grantPermissions(Manifest.permission.CAMERA)
  }

  fun options(continuous: Boolean = false, formats: List<String> = listOf("QR_CODE", "EAN_13")) =
    NativeScanOptionsJSONObject().apply {
      this.continuous = continuous
      duplicateIntervalMs = 60_000
      this.formats = _uA(*formats.toTypedArray())
      scanArea = "frame"
      orientation = "portrait"
      title = "扫一扫"
      hint = "将二维码或条码放入框内"
      themeColor = "#4CD964"
    }

  /** Opens a session as the host does and starts the page the plugin asked for. */
  fun open(sessionId: String, options: NativeScanOptionsJSONObject = options()): NJScanActivity {
    _nativeScanByJs(sessionId, options, UTSCallback { events += it[0] as NativeScanEvent })
    pump()
    val started = shadowOf(host).nextStartedActivity
    val controller = Robolectric.buildActivity(NJScanActivity::class.java, started).setup()
    page = controller
    pump()
    return controller.get()
  }

  fun close(sessionId: String) {
    _nativeCloseScanByJs(sessionId, UTSCallback { acknowledgements += it[0] as NativeCloseAcknowledgement })
    pump()
  }

  /**
   * Runs the main looper, letting the camera's and the recogniser's threads work, until [done] or
   * [timeoutMs]; a page that finishes is destroyed, as the system would. Returns whether [done].
   */
  fun run(timeoutMs: Long, done: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMs
    do {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
      if (page?.get()?.isFinishing == true && page?.get()?.isDestroyed == false) page!!.pause().stop().destroy()
      if (done()) return true
      Thread.sleep(15)
    } while (System.currentTimeMillis() < deadline)
    return false
  }

  fun pump(timeoutMs: Long = 10_000, done: () -> Boolean = { true }) = assertTrue("timed out", run(timeoutMs, done))

  /** Ends whatever session a failed test left open, so that the next test can open one. */
  fun endSession() {
    NJScanNative.close()
    run(1_000) { false }
  }

  fun pumpUntilEvent(type: String) = pump { events.any { it.type == type } }

  companion object {
    fun qr(text: String, size: Int = 240): Bitmap {
      val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
      val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
      return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }
  }
}

/** Base of the scan page tests: each test's harness, and its session ended after the test. */
internal abstract class ScanPageTest {
  private var harness: ScanHarness? = null

  protected fun harness(cameraGranted: Boolean = true) = ScanHarness(cameraGranted).also { harness = it }

  @After
  fun endSession() {
    ProcessCameraProvider.scene = null
    harness?.endSession()
  }

  protected fun View.find(text: String, flag: Int = View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION): View =
    ArrayList<View>().also { rootView.findViewsWithText(it, text, flag) }.first()
}
