// Stand-in for CameraX's core (androidx.camera.core), which is not served: a virtual back camera.
// While an ImageAnalysis is bound it hands frames of the scene image (ProcessCameraProvider.scene,
// set by the host or a test) to the analyzer, one at a time, each after the previous frame is
// closed; the frame's Image holds the scene's luminance in its Y plane. The camera has a flash
// unit with a torch state and a zoom range of 1 to 4.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.media.Image
import android.util.Size
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

object TorchState {
  const val OFF = 0
  const val ON = 1
}

interface ZoomState {
  val zoomRatio: Float
  val minZoomRatio: Float
  val maxZoomRatio: Float
}

class CameraSelector private constructor() {
  companion object {
    @JvmField
    val DEFAULT_BACK_CAMERA = CameraSelector()
  }
}

class Camera internal constructor(internal val scene: () -> Bitmap?) {
  val cameraInfo = CameraInfo()
  val cameraControl = CameraControl(cameraInfo)
}

class CameraInfo internal constructor() {
  internal val torch = MutableLiveData(TorchState.OFF)
  internal val zoom = MutableLiveData<ZoomState>(Zoom(1f))
  val torchState: LiveData<Int> get() = torch
  val zoomState: LiveData<ZoomState> get() = zoom

  /**
   * Always true in this stub, whereas CameraX reports whether the device's camera has a flash.
   */
  fun hasFlashUnit(): Boolean = true

  internal class Zoom(override val zoomRatio: Float) : ZoomState {
    override val minZoomRatio = 1f
    override val maxZoomRatio = 4f
  }
}

class CameraControl internal constructor(private val info: CameraInfo) {
  fun enableTorch(torch: Boolean): ListenableFuture<Void?> {
    info.torch.value = if (torch) TorchState.ON else TorchState.OFF
    return Futures.immediateVoidFuture()
  }

  fun setZoomRatio(ratio: Float): ListenableFuture<Void?> {
    // Out-of-range ratios are clamped here. CameraX instead fails the returned future with
    // IllegalArgumentException and leaves the zoom unchanged.
    info.zoom.value = CameraInfo.Zoom(ratio.coerceIn(1f, 4f))
    return Futures.immediateVoidFuture()
  }
}

abstract class UseCase {
  internal open fun attach(camera: Camera) {}
  internal open fun detach() {}
}

class ViewPort internal constructor(val width: Int, val height: Int)

class UseCaseGroup private constructor(internal val viewPort: ViewPort?, internal val useCases: List<UseCase>) {
  class Builder {
    private var viewPort: ViewPort? = null
    private val useCases = mutableListOf<UseCase>()

    fun setViewPort(viewPort: ViewPort): Builder = apply { this.viewPort = viewPort }

    fun addUseCase(useCase: UseCase): Builder = apply { useCases.add(useCase) }

    fun build(): UseCaseGroup = UseCaseGroup(viewPort, useCases.toList())
  }
}

class Preview private constructor() : UseCase() {
  private var surfaceProvider: SurfaceProvider? = null

  fun interface SurfaceProvider {
    /** The stream's size, once the camera is bound. */
    fun onSurfaceRequested(resolution: Size)
  }

  fun setSurfaceProvider(provider: SurfaceProvider?) {
    surfaceProvider = provider
  }

  override fun attach(camera: Camera) {
    val scene = camera.scene()
    surfaceProvider?.onSurfaceRequested(if (scene != null) Size(scene.width, scene.height) else Size(1280, 720))
  }

  class Builder {
    fun build(): Preview = Preview()
  }
}

interface ImageInfo {
  val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
  val width: Int
  val height: Int
  val image: Image?
  val imageInfo: ImageInfo
  override fun close()
}

class ImageAnalysis private constructor() : UseCase() {
  @Volatile private var analyzer: Analyzer? = null
  @Volatile private var executor: Executor? = null
  @Volatile private var camera: Camera? = null
  @Volatile private var generation = 0

  interface Analyzer {
    fun analyze(image: ImageProxy)
    fun getDefaultTargetResolution(): Size? = null
    fun getTargetCoordinateSystem(): Int = COORDINATE_SYSTEM_ORIGINAL
    fun updateTransform(matrix: Matrix?) {}
  }

  fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
    this.executor = executor
    this.analyzer = analyzer
  }

  fun clearAnalyzer() {
    analyzer = null
    executor = null
  }

  override fun attach(camera: Camera) {
    this.camera = camera
    val current = ++generation
    frames.execute { deliverFrame(current) }
  }

  override fun detach() {
    camera = null
    generation++
  }

  private fun scheduleFrame(forGeneration: Int) {
    frames.schedule({ deliverFrame(forGeneration) }, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS)
  }

  private fun deliverFrame(forGeneration: Int) {
    val camera = camera ?: return
    if (forGeneration != generation) return
    val scene = camera.scene()
    val target = executor
    val analyzer = analyzer
    if (scene == null || target == null || analyzer == null) {
      scheduleFrame(forGeneration)
      return
    }
    val frame = SceneFrame(scene) { if (forGeneration == generation) scheduleFrame(forGeneration) }
    try {
      target.execute { analyzer.analyze(frame) }
    } catch (_: RejectedExecutionException) {
      detach()
    }
  }

  class Builder {
    /**
     * The resolution is ignored, so frames always come at the scene's own size.
     * setBackpressureStrategy below ignores its strategy likewise.
     */
    fun setTargetResolution(resolution: Size): Builder = this

    fun setBackpressureStrategy(strategy: Int): Builder = this

    fun build(): ImageAnalysis = ImageAnalysis()
  }

  companion object {
    const val STRATEGY_KEEP_ONLY_LATEST = 0
    const val COORDINATE_SYSTEM_ORIGINAL = 0
    private const val FRAME_INTERVAL_MS = 33L
    private val frames = Executors.newSingleThreadScheduledExecutor { runnable ->
      Thread(runnable, "virtual-camera").apply { isDaemon = true }
    }
  }
}

/** One frame of the scene: its luminance, row by row, as the Y plane. */
private class SceneFrame(scene: Bitmap, private val onClose: () -> Unit) : ImageProxy {
  override val width = scene.width
  override val height = scene.height
  override val imageInfo = object : ImageInfo {
    override val rotationDegrees = 0
  }
  override val image: Image = LuminanceImage(width, height, luminanceOf(scene))
  private var closed = false

  override fun close() {
    synchronized(this) {
      if (closed) return
      closed = true
    }
    onClose()
  }

  private fun luminanceOf(bitmap: Bitmap): ByteArray {
    val pixels = IntArray(width * height)
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
    return ByteArray(pixels.size) { i ->
      val p = pixels[i]
      ((299 * (p shr 16 and 0xff) + 587 * (p shr 8 and 0xff) + 114 * (p and 0xff)) / 1000).toByte()
    }
  }
}

private class LuminanceImage(private val w: Int, private val h: Int, private val y: ByteArray) : Image() {
  private val plane = object : Plane() {
    override fun getRowStride() = w
    override fun getPixelStride() = 1
    override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(y).asReadOnlyBuffer()
  }

  override fun getFormat() = ImageFormat.YUV_420_888
  override fun getWidth() = w
  override fun getHeight() = h
  override fun getTimestamp() = System.nanoTime()
  override fun getTransform() = 0
  override fun getScalingMode() = 0
  /**
   * Returns a single luminance plane. A real YUV_420_888 Image has three planes.
   */
  override fun getPlanes(): Array<Plane> = arrayOf(plane)
  override fun close() {}
}
