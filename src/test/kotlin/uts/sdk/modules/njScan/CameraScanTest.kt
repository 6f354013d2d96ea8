/*
 * Robolectric tests of the camera path. Each test sets ProcessCameraProvider.scene to a generated
 * code image, which the virtual camera feeds to the page frame by frame. The tests cover one-shot
 * and continuous scans, duplicate dropping and the scanned-count label, filtering by format,
 * cancel paths and session error codes. Close acknowledgements are checked as well.
 */
package uts.sdk.modules.njScan

import android.widget.ImageButton
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import io.dcloud.uts.UTSAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
internal class CameraScanTest : ScanPageTest() {
  @Test
  fun oneShotScanEndsWithTheCode() {
    val harness = harness()
    // The scene is set before the page opens, so the first analysed frames already carry the code.
    ProcessCameraProvider.scene = ScanHarness.qr("HELLO-42")
    harness.open("one-shot")
    harness.pumpUntilEvent("terminal-success")
    val event = harness.events.single()
    assertEquals("terminal-success", event.type)
    assertEquals("HELLO-42", event.result!!.text)
    assertEquals("QR_CODE", event.result!!.format)
    assertEquals("TEXT", event.result!!.valueType)
    assertEquals("camera", event.result!!.source)
    assertEquals("success", event.completion!!.reason)
    assertEquals(1, event.completion!!.count.toInt())
  }

  @Test
  fun continuousScanDropsRepeatsCountsAndClosesProgrammatically() {
    val harness = harness()
    ProcessCameraProvider.scene = ScanHarness.qr("FIRST")
    val page = harness.open("continuous", harness.options(continuous = true))
    harness.pumpUntilEvent("result")
    // run with a predicate that never holds always waits the full 600 ms. This lets repeated
    // frames of FIRST arrive, and the 60 s duplicate interval from options() must drop them.
    harness.run(600) { false }
    ProcessCameraProvider.scene = ScanHarness.qr("SECOND")
    harness.pump { harness.events.size == 2 }
    harness.run(600) { false }
    assertEquals(listOf("FIRST", "SECOND"), harness.events.map { it.result!!.text })
    assertTrue(harness.events.all { it.type == "result" })
    val count = page.window.decorView.find("已扫 2 个", android.view.View.FIND_VIEWS_WITH_TEXT)
    assertEquals("已扫 2 个", (count as TextView).text.toString())

    harness.close("continuous")
    harness.pumpUntilEvent("complete")
    // Closing a live session is acknowledged as active-cleaned. A second close on the same id,
    // below, gets already-cleaned.
    assertEquals(listOf("active-cleaned"), harness.acknowledgements.map { it.status })
    val complete = harness.events.last()
    assertEquals("programmatic", complete.completion!!.reason)
    assertEquals(2, complete.completion!!.count.toInt())
    harness.close("continuous")
    assertEquals("already-cleaned", harness.acknowledgements.last().status)
  }

  @Test
  fun codesOfOtherFormatsAreNotAccepted() {
    val harness = harness()
    ProcessCameraProvider.scene = ScanHarness.qr("HELLO-42")
    harness.open("ean-only", harness.options(formats = listOf("EAN_13")))
    // QR_CODE is not among the requested formats, so no event should come within 1.5 s. The return
    // of run is ignored, and single() below proves that only the completion arrived.
    harness.run(1_500) { harness.events.isNotEmpty() }
    harness.close("ean-only")
    harness.pumpUntilEvent("complete")
    assertEquals("programmatic", harness.events.single().completion!!.reason)
  }

  @Test
  fun backKeyAndCloseButtonCancel() {
    val harness = harness()
    harness.open("back").onBackPressedDispatcher.onBackPressed()
    harness.pumpUntilEvent("complete")
    val page = harness.open("close-button")
    val close = page.window.decorView.find("关闭扫码页面") as ImageButton
    close.performClick()
    harness.pump { harness.events.size == 2 }
    assertEquals(listOf("cancel", "cancel"), harness.events.map { it.completion!!.reason })
    assertTrue(harness.events.all { it.type == "complete" })
  }

  @Test
  fun sessionErrors() {
    val harness = harness()
    harness.open("first")
    // A second session while "first" is still open must fail at once with 9011002.
    _nativeScanByJs("second", harness.options(), io.dcloud.uts.UTSCallback { harness.events += it[0] as NativeScanEvent })
    harness.pumpUntilEvent("terminal-error")
    assertEquals(9011002, harness.events.single().errorCode!!.toInt())
    harness.close("first")
    harness.pumpUntilEvent("complete")

    harness.open("engine", harness.options(formats = listOf("NOT_A_FORMAT")))
    // The count reaches 3 because "first" added its complete event before the format error.
    harness.pump { harness.events.size == 3 }
    assertEquals(9011004, harness.events.last().errorCode!!.toInt())

    // Attaching the host with no activity makes the next session fail with 9011003.
    UTSAndroid.attachHost(harness.host.application, null)
    _nativeScanByJs("no-host", harness.options(), io.dcloud.uts.UTSCallback { harness.events += it[0] as NativeScanEvent })
    harness.pump { harness.events.size == 4 }
    assertEquals(9011003, harness.events.last().errorCode!!.toInt())
  }
}
