// Stand-in for CameraX's PreviewView (androidx.camera.view), which is not served: a plain view that
// records the virtual camera's stream size and maps it onto itself as FILL_CENTER does.
package androidx.camera.view

import android.content.Context
import android.util.Size
import android.widget.FrameLayout
import androidx.camera.core.Preview
import androidx.camera.core.ViewPort
import androidx.camera.view.transform.OutputTransform

class PreviewView(context: Context) : FrameLayout(context) {
  enum class ScaleType { FILL_CENTER }

  enum class ImplementationMode { COMPATIBLE }

  var scaleType = ScaleType.FILL_CENTER
  var implementationMode = ImplementationMode.COMPATIBLE
  private var streamSize: Size? = null

  val surfaceProvider = Preview.SurfaceProvider { resolution -> streamSize = resolution }

  /** Null until the view is laid out. */
  val viewPort: ViewPort?
    get() = if (width > 0 && height > 0) ViewPort(width, height) else null

  /** View coordinates to the stream's field of view; null until laid out and streaming. */
  val outputTransform: OutputTransform?
    get() {
      val stream = streamSize ?: return null
      if (width <= 0 || height <= 0) return null
      val scale = maxOf(width.toFloat() / stream.width, height.toFloat() / stream.height)
      val shownWidth = stream.width * scale
      val shownHeight = stream.height * scale
      return OutputTransform(
        1f / shownWidth,
        1f / shownHeight,
        -(width - shownWidth) / 2f / shownWidth,
        -(height - shownHeight) / 2f / shownHeight
      )
    }
}
