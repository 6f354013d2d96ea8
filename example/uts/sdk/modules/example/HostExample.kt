/*
 * Drives each plugin end to end under Robolectric, playing both the uni-app host and the parts of
 * the system that Robolectric does not run. run() builds a HostActivity, attaches it through
 * UTSAndroid.attachHost, then runs one scenario for each system property (example.files, frames,
 * tn, code) that is set and not blank, in that order. Each scenario calls the plugin's ByJs entry
 * with printing callbacks, then answers as the system would: a picker result, decoder frames, the
 * proxy and pay page, a camera scene and an album pick. Work that runs on other threads is awaited
 * through a latch that complete callbacks count down; work posted to the main looper is drained
 * with idle().
 */
package uts.sdk.modules.example

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.camera.lifecycle.ProcessCameraProvider
import com.unionpay.UPPayStandInActivity
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import uts.sdk.modules.dFilePicker.FilesProvider
import uts.sdk.modules.dFilePicker.PickFileOptionsInternalJSONObject
import uts.sdk.modules.dFilePicker.pickFileByJs
import uts.sdk.modules.dhVideoThumbnail.BatchThumbnailOptionsJSONObject
import uts.sdk.modules.dhVideoThumbnail.ThumbnailOptionsJSONObject
import uts.sdk.modules.dhVideoThumbnail.getThumbnailByJs
import uts.sdk.modules.dhVideoThumbnail.getThumbnailsByJs
import uts.sdk.modules.hansUnionpay.StartPayOptionsJSONObject
import uts.sdk.modules.hansUnionpay.UnionPayProxyActivity
import uts.sdk.modules.hansUnionpay.startPayByJs
import uts.sdk.modules.njScan.ScanHarness

/** The host's activity: it hands its activity results on to the plugins, as uni-app does. */
class HostActivity : Activity() {
  /**
   * Robolectric's receiveResult lands here, and forwarding it to UTSAndroid.dispatchActivityResult
   * after super is how the picker plugin sees the picked files.
   */
  @Deprecated("Activity results reach the plugins through UTSAndroid")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    UTSAndroid.dispatchActivityResult(requestCode, resultCode, data)
  }
}

/**
 * Plays the uni-app host (and the Android system, where Robolectric does not) and calls each plugin
 * as the host does, on the input given as system properties; prints what each callback gets.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostExample {
  /**
   * Returns null when the property is unset or blank, so passing an empty -Dexample.tn= skips the
   * pay scenario just as leaving it out does.
   */
  private fun input(name: String) = System.getProperty("example.$name")?.takeIf { it.isNotBlank() }

  /**
   * Prints the first callback argument as JSON. Only labels ending in "complete" count the latch
   * down, so "getThumbnail complete" releases one count while "getThumbnail success" does not;
   * done is null where nothing waits.
   */
  private fun printer(label: String, done: CountDownLatch? = null) = UTSCallback { args ->
    println("$label: ${JSON.stringify(args.getOrNull(0))}")
    if (label.endsWith("complete")) done?.countDown()
  }

  /**
   * Runs every task queued on the main looper, so callbacks posted there have fired before the
   * caller goes on.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  @Test
  fun run() {
    // setup() takes the activity through create, start and resume, so plugins can start activities
    // from it.
    val controller = Robolectric.buildActivity(HostActivity::class.java).setup()
    val host = controller.get()
    // Has to come before any plugin call; startPay, for one, reads the activity and the app
    // context through UTSAndroid.
    UTSAndroid.attachHost(host.application, host)
    // A comma-separated list of local paths, so "a.txt,b.pdf" offers two files.
    input("files")?.let { pickFiles(host, it.split(",").map(::File)) }
    input("frames")?.let { thumbnails(it) }
    // The mode falls back to "01" when example.mode is unset or blank.
    input("tn")?.let { pay(host, it, input("mode") ?: "01") }
    input("code")?.let { scan(File(it)) }
  }

  private fun pickFiles(host: HostActivity, files: List<File>) {
    // FilesProvider serves from this shared folder, so it must be set before the provider answers
    // any query.
    FilesProvider.folder = File(host.cacheDir, "offered").apply { mkdirs() }
    files.forEach { it.copyTo(File(FilesProvider.folder, it.name), overwrite = true) }
    // Registers the provider under the authority "picker", which the URIs built below use.
    Robolectric.setupContentProvider(FilesProvider::class.java, "picker")
    pickFileByJs(PickFileOptionsInternalJSONObject().apply {
      multiple = true
      success = printer("pickFile success")
      fail = printer("pickFile fail")
      complete = printer("pickFile complete")
    })
    // The system picker answers with the offered files.
    val request = shadowOf(host).nextStartedActivityForResult
    val uris = files.map { Uri.parse("content://picker/${it.name}") }
    // The first URI seeds the ClipData and every other one is added as an item, as a multi-select
    // answer carries them.
    val clip = ClipData.newRawUri("files", uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
    shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
  }

  /** [frames]: "timeMs=image" pairs, served as the frames of one video by Robolectric's decoder. */
  private fun thumbnails(frames: String) {
    // The shadow retriever keys its frames by this path; the plugin is given the same string.
    val video = "/example/video.mp4"
    // "0=a.png,1500=b.png" registers a.png at 0 µs and b.png at 1,500,000 µs and yields times [0,
    // 1500]; limit = 2 keeps any '=' inside the image path.
    val times = frames.split(",").map { pair ->
      val (time, image) = pair.split("=", limit = 2)
      ShadowMediaMetadataRetriever.addFrame(video, time.toLong() * 1000, BitmapFactory.decodeFile(image))
      time.toLong()
    }
    // Two counts, one for the single-thumbnail call's complete and one for the batch call's.
    val done = CountDownLatch(2)
    getThumbnailByJs(ThumbnailOptionsJSONObject().apply {
      videoPath = video
      time = times.first()
      width = 320
      success = printer("getThumbnail success")
      fail = printer("getThumbnail fail")
      complete = printer("getThumbnail complete", done)
    })
    getThumbnailsByJs(BatchThumbnailOptionsJSONObject().apply {
      videoPath = video
      this.times = _uA(*times.toTypedArray())
      success = printer("getThumbnails success")
      fail = printer("getThumbnails fail")
      complete = printer("getThumbnails complete", done)
    })
    // The await result is ignored: after 30 seconds the method goes on whether or not both
    // completes arrived.
    done.await(30, TimeUnit.SECONDS)
  }

  /** The code image is the camera's scene, then the album's pick. */
  private fun scan(image: File) {
    val harness = ScanHarness()
    UTSAndroid.attachHost(harness.host.application, harness.host)
    // The decoded code image becomes what the camera sees; it is set back to null after the camera
    // step.
    ProcessCameraProvider.scene = BitmapFactory.decodeFile(image.path)
    harness.open("camera")
    harness.run(15_000) { harness.events.isNotEmpty() }
    harness.events.forEach { println("_nativeScan camera event: ${JSON.stringify(it)}") }
    ProcessCameraProvider.scene = null

    // Emptied so that the album step's wait condition, events.isNotEmpty(), is not met by camera
    // events.
    harness.events.clear()
    val page = harness.open("album")
    ArrayList<View>().also {
      // Finds the album button by its content description; first() throws if the page has no such
      // view.
      page.window.decorView.findViewsWithText(it, "从相册选择图片扫码", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    }.first().performClick()
    harness.pump()
    val request = shadowOf(page).nextStartedActivityForResult
    // Answers the album request with the code image's file URI.
    shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
    harness.run(15_000) { harness.events.isNotEmpty() }
    harness.events.forEach { println("_nativeScan album event: ${JSON.stringify(it)}") }
    harness.endSession()
  }

  private fun pay(host: HostActivity, tn: String, mode: String) {
    startPayByJs(StartPayOptionsJSONObject().apply {
      this.tn = tn
      this.mode = mode
      success = printer("startPay success")
      fail = printer("startPay fail")
      complete = printer("startPay complete")
    })
    idle()
    // Returns when startPay started nothing, which is the case when it failed at once on a blank
    // tn or mode or a missing activity.
    val started = shadowOf(host).nextStartedActivity ?: return
    // The system starts the proxy, then the SDK's pay page, and hands the page's answer back.
    val proxy = Robolectric.buildActivity(UnionPayProxyActivity::class.java, started).setup().get()
    val payRequest = shadowOf(proxy).nextStartedActivityForResult
    val payPage = Robolectric.buildActivity(UPPayStandInActivity::class.java, payRequest.intent).setup().get()
    // Passes the pay page's result code and intent back to the proxy as the system would deliver
    // them.
    shadowOf(proxy).receiveResult(payRequest.intent, shadowOf(payPage).resultCode, shadowOf(payPage).resultIntent)
    // Drains the main looper so that work the proxy posted, and the callbacks it leads to, runs
    // before pay returns.
    idle()
  }
}
