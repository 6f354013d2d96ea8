// Stand-in for CameraX's coordinate transforms (androidx.camera.view.transform), which are not
// served. An OutputTransform maps its coordinates onto the camera's field of view, normalised to
// 0..1 on each axis (u = x * scaleX + offsetX); the virtual camera neither crops nor rotates.
package androidx.camera.view.transform

import android.graphics.RectF
import androidx.camera.core.ImageProxy

class OutputTransform internal constructor(
  internal val scaleX: Float,
  internal val scaleY: Float,
  internal val offsetX: Float,
  internal val offsetY: Float
)

class ImageProxyTransformFactory {
  var isUsingCropRect = false
  var isUsingRotationDegrees = false

  fun getOutputTransform(imageProxy: ImageProxy): OutputTransform =
    OutputTransform(1f / imageProxy.width, 1f / imageProxy.height, 0f, 0f)
}

class CoordinateTransform(private val source: OutputTransform, private val target: OutputTransform) {
  fun mapRect(rect: RectF) {
    rect.set(mapX(rect.left), mapY(rect.top), mapX(rect.right), mapY(rect.bottom))
  }

  private fun mapX(x: Float) = (x * source.scaleX + source.offsetX - target.offsetX) / target.scaleX

  private fun mapY(y: Float) = (y * source.scaleY + source.offsetY - target.offsetY) / target.scaleY
}
