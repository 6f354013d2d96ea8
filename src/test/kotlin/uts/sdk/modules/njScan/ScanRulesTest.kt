/*
 * Unit tests of the scan rules that need no page. They cover how native results, failures and
 * completions map to bridge events, how candidates are chosen, the duplicate, result and inference
 * gates, the task ledger, overlay geometry and image sample sizes. Bridge sessions are registered
 * directly in bridgeSessions, and every event they emit is collected in the shared events list.
 */
package uts.sdk.modules.njScan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScanRulesTest {
  private val events = mutableListOf<NativeScanEvent>()

  /**
   * Registers a bridge session whose events are appended to events, so later assertions can index
   * them in order across sessions.
   */
  private fun bridge(id: String, continuous: Boolean = false) {
    bridgeSessions.set(id, NativeBridgeState(continuous) { events += it })
  }

  private fun result(format: String = "QR_CODE") = NJScanNativeResult("T", "T", null, null, format, "TEXT", "camera")

  @Test
  fun completionMapping() {
    bridge("a")
    handleNativeResult("a", result())
    handleNativeCompletion("a", NJScanCompletion("success", 1, 20))
    bridge("b")
    handleNativeResult("b", result())
    handleNativeCompletion("b", NJScanCompletion("cancel", 1, 20))
    bridge("c")
    handleNativeCompletion("c", NJScanCompletion("success", 0, 20))
    bridge("d")
    handleNativeFailure("d", 42, "boom")
    handleNativeCompletion("d", NJScanCompletion("interrupted", 2, 30))
    bridge("e")
    handleNativeCompletion("e", NJScanCompletion("programmatic", -3, 120))
    bridge("f")
    handleNativeCompletion("f", NJScanCompletion("interrupted", 0, 5))
    // In order: a (result then success) gives terminal-success. b (result then cancel), c (success
    // with count 0), d (failure then interrupted) and e (programmatic with count -3) each give
    // terminal-error. f (interrupted with count 0) gives a plain complete.
    assertEquals(
      listOf("terminal-success", "terminal-error", "terminal-error", "terminal-error", "terminal-error", "complete"),
      events.map { it.type }
    )
    assertEquals("一次性扫码终态不完整", events[1].errorDetail)
    assertEquals("原生扫码完成事件无法映射", events[2].errorDetail)
    assertEquals(9011005, events[3].errorCode)
    assertEquals("error" to 2, events[3].completion!!.reason to events[3].completion!!.count)
    // Session e's count of -3 is reported as 0, while its 120 ms duration is kept.
    assertEquals(0 to 120L, events[4].completion!!.count to events[4].completion!!.durationMs)
    // A completion removes the bridge state, so the second completion for f adds no event.
    assertNull(getBridgeState("f"))
    handleNativeCompletion("f", NJScanCompletion("cancel", 0, 5))
    assertEquals(6, events.size)
  }

  @Test
  fun continuousResultsAndUnmappableOnes() {
    bridge("c", continuous = true)
    handleNativeResult("c", result())
    assertEquals("result", events.single().type)
    // One unmappable result ends the continuous session with 9011005. The valid result and the
    // completion that follow produce nothing more.
    handleNativeResult("c", result(format = "NOT_A_FORMAT"))
    handleNativeResult("c", result())
    handleNativeCompletion("c", NJScanCompletion("programmatic", 2, 10))
    assertEquals(listOf("result", "terminal-error"), events.map { it.type })
    assertEquals(9011005, events[1].errorCode)
    assertEquals(9011005, mapNativeErrorCode(42))
    assertEquals(9011002, mapNativeErrorCode(9011002))
  }

  /**
   * The default box spans 0 to 10 on both axes.
   */
  private fun candidate(raw: String?, display: String? = null, bytes: String? = null, l: Double = 0.0, t: Double = 0.0, r: Double = 10.0, b: Double = 10.0, format: Int = NJScanPolicy.FORMAT_QR_CODE) =
    NJScanCandidate(format, raw, display, bytes, l, t, r, b)

  @Test
  fun policyContentFrameAndPriority() {
    // With an empty raw value, content falls back to the display text, while dedupContent uses the
    // bytes field.
    assertEquals("d", NJScanPolicy.content(candidate("", "d", "b")))
    assertEquals("b", NJScanPolicy.dedupContent(candidate("", "d", "b")))
    assertEquals("二进制内容", NJScanPolicy.albumDisplayLabel(candidate(null)))
    // Rejected cases: a format combining two flags, and a candidate whose raw and display text are
    // both empty.
    assertFalse(NJScanPolicy.isAccepted(candidate("x", format = NJScanPolicy.FORMAT_QR_CODE or NJScanPolicy.FORMAT_EAN_8)))
    assertFalse(NJScanPolicy.isAccepted(candidate("", "")))
    val frame = NJScanFrame(0.0, 0.0, 100.0, 100.0)
    // The first box's centre (100, 100) lies on the frame's corner and passes. The second's centre
    // (101, 5) lies just outside and fails.
    assertTrue(NJScanPolicy.isInFrame(candidate("x", l = 90.0, t = 90.0, r = 110.0, b = 110.0), frame))
    assertFalse(NJScanPolicy.isInFrame(candidate("x", l = 91.0, t = 0.0, r = 111.0, b = 10.0), frame))
    val near = candidate("near", l = 45.0, t = 45.0, r = 55.0, b = 55.0)
    val bigTie = candidate("big", l = 40.0, t = 40.0, r = 60.0, b = 60.0)
    val far = candidate("far", l = 0.0, t = 0.0, r = 10.0, b = 10.0)
    // near and big are both centred on the frame's centre (50, 50), and the larger box comes
    // first. far, centred at (5, 5), comes last.
    assertEquals(listOf("big", "near", "far"), NJScanPolicy.sortByFramePriority(listOf(far, near, bigTie), frame).map { it.rawValue })
    assertNull(NJScanPolicy.toNativeResult(candidate(null), "camera"))
  }

  @Test
  fun duplicateAndResultGates() {
    var now = 1000L
    // The clock is read through the lambda, so changing now moves time for the gate.
    val gate = NJScanDuplicateGate { now }
    assertTrue(gate.shouldAllow("QR", "x", 1500))
    now = 2499
    // At 2499, only 1499 ms have passed, which is inside the 1500 ms interval. At 2500 the
    // interval is met and the code passes again.
    assertFalse(gate.shouldAllow("QR", "x", 1500))
    // "QRx" with "" must not collide with "QR" with "x", so format and content are kept apart in
    // the key.
    assertTrue(gate.shouldAllow("QRx", "", 1500))
    now = 2500
    assertTrue(gate.shouldAllow("QR", "x", 1500))
    assertTrue(gate.shouldAllow("QR", "x", 0))

    val single = NJScanResultGate(false, 1500) { now }
    assertTrue(single.tryAccept(result()))
    // A one-shot gate accepts only its first result, even one of another format.
    assertFalse(single.tryAccept(result(format = "EAN_8")))
    val continuous = NJScanResultGate(true, 1500) { now }
    assertTrue(continuous.tryAccept(result()))
    assertFalse(continuous.tryAccept(result()))
    // A continuous gate drops only repeats of a result it has seen. After close it rejects
    // everything.
    assertTrue(continuous.tryAccept(result(format = "EAN_8")))
    continuous.close()
    assertFalse(continuous.tryAccept(result(format = "EAN_13")))
  }

  @Test
  fun ledgerAndInferenceGate() {
    // The ledger admits one inference at a time. Once teardown begins, deliveries are refused and
    // beginTeardown returns null while work is in flight. finishInference returns null both times,
    // and only finishDelivery drains the ledger and hands back the installed value.
    val ledger = NJScanTaskLedger<String>()
    ledger.install("scanner")
    val first = ledger.tryAdmitInference()!!
    assertNull(ledger.tryAdmitInference())
    assertTrue(ledger.beginDelivery())
    assertNull(ledger.beginTeardown())
    assertFalse(ledger.beginDelivery())
    assertNull(ledger.finishInference(first))
    assertNull(ledger.finishInference(first))
    assertFalse(ledger.isDrained())
    assertEquals("scanner", ledger.finishDelivery())
    assertTrue(ledger.isDrained())

    val gate = NJScanInferenceGate()
    // Only one lease can be held. After close, the held lease can still be released once, and new
    // leases are refused.
    val lease = gate.tryAcquire(1, 1, "camera")!!
    assertNull(gate.tryAcquire(1, 2, "album"))
    gate.close()
    assertTrue(gate.release(lease))
    assertFalse(gate.release(lease))
    assertNull(gate.tryAcquire(1, 3, "camera"))
  }

  @Test
  fun overlayGeometryAndSampleSize() {
    val frame = NJScanOverlayGeometry.layout(1080f, 1920f, 160f, 1760f, 3f, "frame")
    // 777.6 is 72% of the 1080 width, and the frame is centred at 960, half of 1920. The scan line
    // is inset 24 px from the frame, which is 8 × the density of 3.
    assertEquals(777.6f, frame.frame.width, 0.01f)
    assertEquals(960f, (frame.frame.top + frame.frame.bottom) / 2, 0.01f)
    assertEquals(frame.frame.left + 24f, frame.lineLeft, 0.01f)
    val full = NJScanOverlayGeometry.layout(1080f, 1920f, 160f, 1760f, 3f, "full")
    // In full mode, the line runs from 72 to 1008, 24 × 3 in from each side. Its top, 196, is 160
    // + 12 × 3.
    assertEquals(72f to 1008f, full.lineLeft to full.lineRight)
    assertEquals(196f, full.lineTop, 0.01f)
    val squeezed = NJScanOverlayGeometry.layout(100f, 100f, 90f, 10f, 1f, "frame")
    // With the third argument (90) past the fourth (10), there is no room left, and the frame
    // height is 0.
    assertEquals(0f, squeezed.frame.height, 0f)
    // 4000 ÷ 4 meets the 1000 limit exactly, so the result is 4. 4001 needs more than 4, and the
    // next power of two is 8. 800×600 already fits within 2048, so the result is 1.
    assertEquals(4, NJScanImageMath.sampleSize(4000, 3000, 1000))
    assertEquals(8, NJScanImageMath.sampleSize(4001, 3000, 1000))
    assertEquals(1, NJScanImageMath.sampleSize(800, 600, 2048))
    assertTrue(NJScanImageMath.needsSecondPass(4096, 2048))
    assertFalse(NJScanImageMath.needsSecondPass(2048, 2048))
  }
}
