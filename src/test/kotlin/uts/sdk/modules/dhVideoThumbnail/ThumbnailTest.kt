/*
 * Tests the video-thumbnail plugin, with ShadowMediaMetadataRetriever holding frames keyed by path
 * and time in microseconds, and native graphics so bitmaps are really scaled and encoded.
 * thumbnail() and batch() call getThumbnailByJs or getThumbnailsByJs with callbacks that record
 * into calls. Because results arrive off the test thread, each helper waits up to 10 seconds for
 * complete to count down the current latch and returns the first recorded call, success or fail.
 * The tests cover aspect scaling, batch alignment, error codes, a download from a local HttpServer
 * and scaleBitmap itself.
 */
package uts.sdk.modules.dhVideoThumbnail

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.sun.net.httpserver.HttpServer
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThumbnailTest {
  private val calls = mutableListOf<Pair<String, Any?>>()
  /**
   * Reassigned before every call; the complete callback reads this field when it runs, so it
   * counts down whichever latch is current then.
   */
  private var done = CountDownLatch(1)

  @Before
  fun attachHost() {
    val app: Application = RuntimeEnvironment.getApplication()
    // No activity is attached, so the plugin works from the application alone.
    UTSAndroid.attachHost(app, null)
  }

  /**
   * Blank frames: only their sizes matter to the plugin's scaling.
   */
  private fun frame(width: Int, height: Int) = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

  /**
   * complete records null instead of its argument, so the last entry only marks that complete ran.
   */
  private fun callbacks() = Triple(
    UTSCallback { calls += "success" to it[0] },
    UTSCallback { calls += "fail" to it[0] },
    UTSCallback { calls += "complete" to null; done.countDown() }
  )

  private fun thumbnail(path: String, configure: ThumbnailOptionsJSONObject.() -> Unit = {}): Pair<String, Any?> {
    done = CountDownLatch(1)
    val (s, f, c) = callbacks()
    getThumbnailByJs(ThumbnailOptionsJSONObject().apply { videoPath = path; success = s; fail = f; complete = c; configure() })
    // Fails the test when complete does not arrive within 10 seconds.
    assertTrue(done.await(10, TimeUnit.SECONDS))
    assertEquals("complete", calls.last().first)
    return calls.first()
  }

  private fun batch(path: String, configure: BatchThumbnailOptionsJSONObject.() -> Unit): Pair<String, Any?> {
    done = CountDownLatch(1)
    val (s, f, c) = callbacks()
    getThumbnailsByJs(BatchThumbnailOptionsJSONObject().apply { videoPath = path; success = s; fail = f; complete = c; configure() })
    assertTrue(done.await(10, TimeUnit.SECONDS))
    // Unlike thumbnail(), this does not check that complete came last.
    return calls.first()
  }

  /**
   * The cast throws when the call was a success, which fails the test.
   */
  private fun errCodeOf(call: Pair<String, Any?>): Number = (call.second as ThumbnailFail).errCode

  @Test
  fun getThumbnailSavesAScaledJpeg() {
    ShadowMediaMetadataRetriever.addFrame("/videos/clip.mp4", 1_500_000, frame(1920, 1080))
    val (kind, value) = thumbnail("file:///videos/clip.mp4") { time = 1500; width = 480 }
    assertEquals("success", kind)
    val result = value as ThumbnailResult
    assertEquals(480, result.width.toInt())
    // Width 480 keeps the aspect of 1920×1080: 1080 × 480 / 1920 = 270.
    assertEquals(270, result.height.toInt())
    val file = File(result.path.removePrefix("file://"))
    assertEquals(File(RuntimeEnvironment.getApplication().cacheDir, file.name), file)
    // 0xFF 0xD8 is the JPEG start-of-image marker.
    assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), file.readBytes().copyOf(2))
    val decoded = BitmapFactory.decodeFile(file.path)
    assertEquals(480 to 270, decoded.width to decoded.height)
  }

  @Test
  fun getThumbnailsSkipsMissingFramesAndKeepsTimesAligned() {
    ShadowMediaMetadataRetriever.addFrame("/videos/batch.mp4", 0, frame(64, 36))
    ShadowMediaMetadataRetriever.addFrame("/videos/batch.mp4", 2_000_000, frame(64, 36))
    // No frame exists at 1000 ms, so times and paths both drop it and keep the same indices.
    val result = batch("/videos/batch.mp4") { times = _uA(0, 1000, 2000) }.second as BatchThumbnailResult
    assertEquals(listOf(0.0, 2000.0), result.times.map { it.toDouble() })
    assertEquals(2, result.paths.size)
    assertTrue(result.paths.all { File(it.removePrefix("file://")).length() > 0 })
  }

  @Test
  fun getThumbnailsByIntervalAndCount() {
    for (t in listOf(0L, 500L, 1000L)) ShadowMediaMetadataRetriever.addFrame("/videos/interval.mp4", t * 1000, frame(32, 32))
    // An interval of 500 with a count of 3 asks for 0, 500 and 1000 ms.
    val result = batch("/videos/interval.mp4") { interval = 500; count = 3 }.second as BatchThumbnailResult
    assertEquals(listOf(0.0, 500.0, 1000.0), result.times.map { it.toDouble() })
  }

  @Test
  fun targetThatRoundsToZeroSkipsTheFrameOrFails() {
    ShadowMediaMetadataRetriever.addFrame("/videos/tiny.mp4", 0, frame(64, 36))
    ShadowMediaMetadataRetriever.addFrame("/videos/tiny.mp4", 1_000_000, frame(36, 64))
    // At width 1, the 64×36 frame's height is 36/64 ≈ 0.56, which comes out 0, so that frame is
    // skipped; the 36×64 frame gives 64/36 ≈ 1.78, so only 1000 stays.
    val result = batch("/videos/tiny.mp4") { times = _uA(0, 1000); width = 1 }.second as BatchThumbnailResult
    assertEquals(listOf(1000.0), result.times.map { it.toDouble() })
    calls.clear()
    // The same too-small target in a single call fails with 8040003 instead of skipping.
    assertEquals(8040003, errCodeOf(thumbnail("/videos/tiny.mp4") { width = 1 }))
  }

  @Test
  fun errorsCarryCodesAndMessages() {
    // An empty path fails at once with 8040006.
    val empty = thumbnail("")
    assertEquals(8040006, errCodeOf(empty))
    assertEquals("参数无效", (empty.second as ThumbnailFail).errMsg)
    assertEquals("dh-video-thumbnail", (empty.second as ThumbnailFail).errSubject)

    // addException makes setting this data source throw, which the plugin reports as 8040002.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/videos/broken.mp4"), IllegalArgumentException("bad"))
    calls.clear()
    assertEquals(8040002, errCodeOf(thumbnail("/videos/broken.mp4")))
  }

  @Test
  fun noFrameGives8040003() {
    ShadowMediaMetadataRetriever.addFrame("/videos/short.mp4", 0, frame(8, 8))
    // No frame was added at 9000 ms, so extraction fails with 8040003.
    val call = thumbnail("/videos/short.mp4") { time = 9000 }
    assertEquals(8040003, errCodeOf(call))
    assertEquals("帧提取失败", (call.second as ThumbnailFail).errMsg)
  }

  @Test
  fun networkVideoIsDownloadedOnceAndNon200Fails() {
    val hits = AtomicInteger()
    // Port 0 binds any free port, read back for the base URL.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
      hits.incrementAndGet()
      val ok = exchange.requestURI.path == "/clip.mp4"
      val body = if (ok) ByteArray(1024) { it.toByte() } else ByteArray(0)
      // A length of -1 sends the 404 with no body.
      exchange.sendResponseHeaders(if (ok) 200 else 404, if (ok) body.size.toLong() else -1)
      exchange.responseBody.use { it.write(body) }
    }
    server.start()
    try {
      val base = "http://127.0.0.1:${server.address.port}"
      val cacheDir = RuntimeEnvironment.getApplication().cacheDir
      // The download succeeds (past 8040005); Robolectric's retriever has no frame for the copy.
      assertEquals(8040003, errCodeOf(thumbnail("$base/clip.mp4")))
      val copy = cacheDir.listFiles()!!.single { it.name.startsWith("dh_vt_dl_") }
      assertEquals(1024L, copy.length())
      // Calling downloadVideo again returns the same copy, and the hit count still at 1 shows it
      // made no second request.
      assertEquals(downloadVideo("$base/clip.mp4", cacheDir.path), copy.path)
      assertEquals(1, hits.get())
      // A non-200 answer yields null instead of a path.
      assertEquals(null, downloadVideo("$base/missing.mp4", cacheDir.path))
      calls.clear()
      val batchDone = CountDownLatch(1)
      getThumbnailsByJs(BatchThumbnailOptionsJSONObject().apply {
        videoPath = "$base/missing.mp4"
        fail = UTSCallback { calls += "fail" to it[0] }
        complete = UTSCallback { batchDone.countDown() }
      })
      assertTrue(batchDone.await(10, TimeUnit.SECONDS))
      // calls.single() shows the batch made exactly one call, a fail with 8040005 for the failed
      // download.
      assertEquals(8040005, errCodeOf(calls.single()))
    } finally {
      server.stop(0)
    }
  }

  @Test
  fun scaleBitmapKeepsAspectOrFillsGivenSides() {
    val source = frame(1920, 1080)
    fun size(b: Bitmap) = b.width to b.height
    // With aspect kept, 1920×1080 fitted into 480×480 becomes 480×270.
    assertEquals(480 to 270, size(scaleBitmap(source, 480, 480, true)))
    // A width of 0 with height 270 derives the width from the aspect: 1920 × 270 / 1080 = 480.
    assertEquals(480 to 270, size(scaleBitmap(source, 0, 270, true)))
    // Without aspect, only the given side changes: the width becomes 480 and the height stays
    // 1080.
    assertEquals(480 to 1080, size(scaleBitmap(source, 480, 0, false)))
    // With both sides 0, the same bitmap object comes back.
    assertSame(source, scaleBitmap(source, 0, 0, true))
  }
}
