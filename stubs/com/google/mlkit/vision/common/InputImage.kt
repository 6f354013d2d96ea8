// Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common): ML Kit's recogniser is native
// Android code that cannot run on the JVM, so the image is kept as ZXing luminance for the
// stand-in scanner. Frames are taken as upright (the virtual camera and the album pass 0).
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.media.Image
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource

class InputImage private constructor(internal val luminance: LuminanceSource) {
  companion object {
    @JvmStatic
    fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
      val pixels = IntArray(bitmap.width * bitmap.height)
      bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
      return InputImage(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))
    }

    /** Reads the Y plane of a YUV image. */
    @JvmStatic
    fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
      val plane = image.planes[0]
      val buffer = plane.buffer.duplicate()
      val bytes = ByteArray(buffer.remaining())
      buffer.get(bytes)
      return InputImage(
        PlanarYUVLuminanceSource(bytes, plane.rowStride, image.height, 0, 0, image.width, image.height, false)
      )
    }
  }
}
