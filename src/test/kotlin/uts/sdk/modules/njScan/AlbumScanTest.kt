/*
 * Robolectric tests of the scan page's album path, its fallback when camera permission is denied,
 * the torch and pinch zoom, plus direct checks of EXIF orientation and the camera permission
 * policy. Each test gets a ScanHarness from ScanPageTest, opens a session and finds controls by
 * content description or visible text. It then pumps the main looper until an expected event,
 * dialog or status text appears. Album images are PNGs written to the page's cache directory and
 * handed back through Robolectric's activity-result shadow, so the page's own decoder and
 * recogniser process them.
 */
package uts.sdk.modules.njScan

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.exifinterface.media.ExifInterface
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
internal class AlbumScanTest : ScanPageTest() {
  /** Writes [bitmap] as a PNG the photo picker can hand back. */
  private fun imageFile(page: Activity, bitmap: Bitmap, name: String = "album.png"): Uri {
    val file = File(page.cacheDir, name)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Uri.fromFile(file)
  }

  /**
   * Lays the codes left to right, touching, on a white canvas with a 20 px margin on every side.
   * For example, two 240 px codes from ScanHarness.qr give a 520×280 bitmap, and the second code
   * starts at x = 260.
   */
  private fun side(vararg codes: Bitmap): Bitmap {
    val out = Bitmap.createBitmap(codes.sumOf { it.width } + 40, codes.maxOf { it.height } + 40, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    canvas.drawColor(Color.WHITE)
    var left = 20f
    for (code in codes) {
      canvas.drawBitmap(code, left, 20f, null)
      left += code.width
    }
    return out
  }

  /** Taps the album button and answers the photo picker with [uri] (null: closed without a choice). */
  private fun pickFromAlbum(harness: ScanHarness, page: NJScanActivity, uri: Uri?) {
    // find matches content descriptions by default. The pump lets the click reach the page before
    // the picker request is read back.
    page.window.decorView.find("从相册选择图片扫码").performClick()
    harness.pump()
    val request = shadowOf(page).nextStartedActivityForResult
    assertNotNull(request)
    // A cancelled pick delivers RESULT_CANCELED with null data, which is how the page sees a
    // picker closed without a choice.
    shadowOf(page).receiveResult(request.intent, if (uri != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, uri?.let { Intent().setData(it) })
  }

  /**
   * Matches visible text rather than content descriptions, and reports whether any view in the
   * page shows it.
   */
  private fun status(page: NJScanActivity, text: String) =
    ArrayList<View>().also { page.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()

  @Test
  fun albumImageWithOneCodeIsAccepted() {
    val harness = harness()
    val page = harness.open("album-one")
    pickFromAlbum(harness, page, imageFile(page, side(ScanHarness.qr("ALBUM-1"))))
    harness.pumpUntilEvent("terminal-success")
    // single() also checks that a one-shot album scan delivers exactly one event.
    val result = harness.events.single().result!!
    assertEquals("ALBUM-1" to "album", result.text to result.source)
  }

  @Test
  fun albumImageWithTwoCodesOffersAChoice() {
    val harness = harness()
    val page = harness.open("album-two")
    pickFromAlbum(harness, page, imageFile(page, side(ScanHarness.qr("A-1"), ScanHarness.qr("B-2"))))
    // With two codes in the image the page shows a chooser dialog instead of ending, so the test
    // waits until that dialog is showing.
    harness.pump { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
    val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    val items = shadowOf(dialog).items.map { it.toString() }
    assertEquals(2, items.size)
    // Items are matched by suffix, so only the code text at the end of each label is relied on.
    assertTrue(items.any { it.endsWith("A-1") } && items.any { it.endsWith("B-2") })
    shadowOf(dialog).clickOnItem(items.indexOfFirst { it.endsWith("B-2") })
    harness.pumpUntilEvent("terminal-success")
    val result = harness.events.single().result!!
    assertEquals("B-2" to "album", result.text to result.source)
  }

  @Test
  fun albumWithoutCodesOrChoiceReturnsToTheCamera() {
    val harness = harness()
    val page = harness.open("album-none")
    val blank = Bitmap.createBitmap(2600, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
    pickFromAlbum(harness, page, imageFile(page, blank))
    harness.pump { status(page, "图片中未识别到二维码或条码") }
    // A second, cancelled pick after the failed one must bring back the camera hint without ending
    // the session. The empty event list below confirms that neither pick produced an event.
    pickFromAlbum(harness, page, null)
    harness.pump { status(page, "将二维码或条码放入框内") }
    assertTrue(harness.events.isEmpty())
    harness.close("album-none")
    harness.pumpUntilEvent("complete")
  }

  @Test
  fun deniedCameraDegradesToTheAlbumAndBindsOnceGranted() {
    val harness = harness(cameraGranted = false)
    // open returns only the activity, so the controller is taken from harness.page to drive pause
    // and resume later.
    val controller = run { harness.open("denied"); harness.page!! }
    val page = controller.get()
    val asked = shadowOf(page).lastRequestedPermission
    assertEquals(listOf(android.Manifest.permission.CAMERA), asked.requestedPermissions.toList())
    // The denial is fed straight to the page's permission callback, as the system would deliver
    // it.
    page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    harness.pump { status(page, "未获得相机权限，可从相册选择或前往设置") }
    val settings = page.window.decorView.find("前往设置开启相机权限") as Button
    assertEquals(View.VISIBLE, settings.visibility)

    // Resuming while the permission is still denied must not ask again. The check below passes
    // only while the latest request still carries the first request's code.
    controller.pause().resume()
    harness.pump()
    assertEquals(null, shadowOf(page).lastRequestedPermission.takeIf { it.requestCode != asked.requestCode })
    assertEquals(View.VISIBLE, settings.visibility)

    // Once the permission is granted, the next resume must bind the camera. The flash button
    // becoming visible is the sign of binding, and the settings button must then be hidden.
    shadowOf(page.application).grantPermissions(android.Manifest.permission.CAMERA)
    controller.pause().resume()
    harness.pump { page.window.decorView.find("打开闪光灯").visibility == View.VISIBLE }
    assertEquals(View.GONE, settings.visibility)

    pickFromAlbum(harness, page, imageFile(page, side(ScanHarness.qr("DENIED-OK"))))
    harness.pumpUntilEvent("terminal-success")
  }

  @Test
  fun torchFollowsItsStateAndPinchZooms() {
    val harness = harness()
    // With initialTorch set, the torch starts on, so its button first reads "关闭闪光灯". Each click
    // flips the description.
    val page = harness.open("torch", harness.options().apply { initialTorch = true })
    harness.pump { ArrayList<View>().also { page.window.decorView.findViewsWithText(it, "关闭闪光灯", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.isNotEmpty() }
    val torch = page.window.decorView.find("关闭闪光灯")
    torch.performClick()
    harness.pump { torch.contentDescription == "打开闪光灯" }
    torch.performClick()
    harness.pump { torch.contentDescription == "关闭闪光灯" }

    val preview = (page.window.decorView as android.view.ViewGroup).findPreview()
    pinch(preview, 60f, 240f)
    // Binds an empty use case group only to reach a Camera and read its zoom state. The check is
    // meaningful only if this is the state the pinch changed.
    val zoom = ProcessCameraProvider.getInstance(page).get().bindToLifecycle(page, androidx.camera.core.CameraSelector.DEFAULT_BACK_CAMERA,
      androidx.camera.core.UseCaseGroup.Builder().build()).cameraInfo.zoomState.value!!
    assertTrue(zoom.zoomRatio > 1f && zoom.zoomRatio <= zoom.maxZoomRatio)
    harness.close("torch")
    harness.pumpUntilEvent("complete")
  }

  /**
   * Depth-first search for the PreviewView. runCatching swallows the NoSuchElementException from
   * subtrees without one, so the search moves on. The return inside it leaves findPreview
   * directly.
   */
  private fun android.view.ViewGroup.findPreview(): View {
    for (i in 0 until childCount) {
      val child = getChildAt(i)
      if (child is androidx.camera.view.PreviewView) return child
      if (child is android.view.ViewGroup) runCatching { return child.findPreview() }
    }
    throw NoSuchElementException()
  }

  /** Two fingers moving apart from [from] to [to] pixels. */
  private fun pinch(view: View, from: Float, to: Float) {
    val start = SystemClock.uptimeMillis()
    fun event(action: Int, spread: Float, pointers: Int): MotionEvent {
      val properties = Array(pointers) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
      val coords = Array(pointers) { MotionEvent.PointerCoords().apply { x = 160f + (if (it == 0) -spread else spread) / 2; y = 235f } }
      return MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, pointers, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }
    view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, from, 1))
    // The second finger's pointer index (1) is packed into the action bits above
    // ACTION_POINTER_INDEX_SHIFT.
    view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), from, 2))
    for (step in 1..5) view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, from + (to - from) * step / 5, 2))
  }

  @Test
  fun exifOrientationIsAppliedToAlbumImages() {
    val harness = harness()
    val file = File(harness.host.cacheDir, "rotated.jpg")
    file.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    // Tags a 40×20 JPEG with ROTATE_90, so decode must report it as 20 wide and 40 tall. The
    // longest edge before rotation stays 40.
    ExifInterface(file).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()) }.saveAttributes()
    val decoded = NJScanImageDecoder.decode(harness.host, Uri.fromFile(file), 2048)!!
    assertEquals(20 to 40, decoded.orientedWidth to decoded.orientedHeight)
    assertEquals(40, decoded.originalLongestEdge)
    assertEquals(NJScanExifOperation.ROTATE_90, NJScanExifTransform.operationFor(6))
    assertEquals(NJScanExifOperation.TRANSVERSE, NJScanExifTransform.operationFor(7))
    // EXIF orientation 6 means rotate 90° and 7 means transverse. Zero lies outside the defined 1
    // to 8 range and maps to NORMAL.
    assertEquals(NJScanExifOperation.NORMAL, NJScanExifTransform.operationFor(0))
  }

  @Test
  fun cameraPermissionPolicy() {
    // Only the all-false tail after a true first argument yields REQUEST. A true third or fourth
    // argument then degrades, and with a false first argument the second argument chooses between
    // USE_CAMERA and DEGRADE in these cases.
    val policy = NJScanCameraPermissionPolicy
    assertEquals(NJScanCameraPermissionDecision.USE_CAMERA, policy.decide(false, true, true, true))
    assertEquals(NJScanCameraPermissionDecision.DEGRADE, policy.decide(false, false, false, false))
    assertEquals(NJScanCameraPermissionDecision.REQUEST, policy.decide(true, false, false, false))
    assertEquals(NJScanCameraPermissionDecision.DEGRADE, policy.decide(true, false, true, false))
    assertEquals(NJScanCameraPermissionDecision.DEGRADE, policy.decide(true, false, false, true))
  }
}
