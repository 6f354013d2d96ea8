/*
 * Turns a content URI into a downsampled, upright Bitmap, returning null rather than throwing on
 * any failure. API 28 and above use ImageDecoder, which samples while decoding; older releases
 * open three streams in turn for bounds, EXIF orientation and pixels, then rotate or flip with a
 * Matrix. Results pair the oriented size with the source's longest edge.
 */
package uts.sdk.modules.njScan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.SystemClock

import androidx.exifinterface.media.ExifInterface

import java.io.FileNotFoundException
import java.io.InputStream

object NJScanImageDecoder {
	data class DecodedImage(
		val bitmap: Bitmap,
		val originalLongestEdge: Int,
		val orientedWidth: Int,
		val orientedHeight: Int
	)

	fun decode(context: Context, uri: Uri, targetLongestEdge: Int): DecodedImage? {
		return try {
			// ImageDecoder exists from API 28; earlier releases use BitmapFactory.
			if (Build.VERSION.SDK_INT >= 28) {
				decodeModern(context, uri, targetLongestEdge)
			} else {
				decodeLegacy(context, uri, targetLongestEdge)
			}
		} catch (error: OutOfMemoryError) {
			null
		} catch (error: Exception) {
			null
		}
	}

	private fun decodeModern(context: Context, uri: Uri, targetLongestEdge: Int): DecodedImage? {
		var originalLongestEdge = 0
		val source = ImageDecoder.createSource(context.contentResolver, uri)
		val bitmap = ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
			val originalWidth = info.size.width
			val originalHeight = info.size.height
			// A non-positive size throws IllegalArgumentException, which decode turns into null.
			require(originalWidth > 0 && originalHeight > 0)
			originalLongestEdge = maxOf(originalWidth, originalHeight)
			// 按目标长边在解码时采样，降低峰值内存。
			decoder.setTargetSampleSize(NJScanImageMath.sampleSize(originalWidth, originalHeight, targetLongestEdge))
			// 使用软件位图分配。
			decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE)
			// 低内存策略。
			decoder.setMemorySizePolicy(ImageDecoder.MEMORY_POLICY_LOW_RAM)
		}
		// The edge is set only inside the header listener; the unused bitmap is recycled.
		if (originalLongestEdge <= 0) {
			bitmap.recycle()
			return null
		}
		return DecodedImage(bitmap, originalLongestEdge, bitmap.width, bitmap.height)
	}

	private fun decodeLegacy(context: Context, uri: Uri, targetLongestEdge: Int): DecodedImage? {
		val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
		// 只读取尺寸时 decodeStream 返回 null，结果以 outWidth/outHeight 为准。
		val boundsStream = openReadableStream(context, uri) ?: return null
		boundsStream.use { input ->
			BitmapFactory.decodeStream(input, null, bounds)
		}
		// A failed bounds pass leaves outWidth/outHeight at -1, ending the decode here.
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

		// A stream that cannot be opened here means the image is left unrotated.
		val orientation = openReadableStream(context, uri)?.use { input ->
			ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
		} ?: ExifInterface.ORIENTATION_NORMAL
		val options = BitmapFactory.Options().apply {
			inSampleSize = NJScanImageMath.sampleSize(bounds.outWidth, bounds.outHeight, targetLongestEdge)
			// 降低位深以减少内存占用。
			inPreferredConfig = Bitmap.Config.RGB_565
		}
		// Third pass decodes pixels; a null bitmap returns null.
		val rawBitmap = openReadableStream(context, uri)?.use { input ->
			BitmapFactory.decodeStream(input, null, options)
		} ?: return null
		val oriented = applyOrientation(rawBitmap, orientation) ?: return null
		// The edge comes from the unsampled bounds: 4000x3000 reports 4000 at any sample size.
		return DecodedImage(oriented, maxOf(bounds.outWidth, bounds.outHeight), oriented.width, oriented.height)
	}

	/**
	 * Each pass needs its own stream; only FileNotFoundException is retried, and other errors
	 * reach decode's catch.
	 */
	private fun openReadableStream(context: Context, uri: Uri): InputStream? {
		val contentResolver = context.contentResolver
		// 打开失败时等待片刻后重试一次。
		repeat(2) { attempt ->
			val stream = try {
				contentResolver.openInputStream(uri)
			} catch (_: FileNotFoundException) {
				null
			}
			if (stream != null) {
				return stream
			}
			if (attempt == 0) {
				SystemClock.sleep(200)
			}
		}
		return null
	}

	private fun applyOrientation(source: Bitmap, orientation: Int): Bitmap? {
		val matrix = Matrix()
		when (NJScanExifTransform.operationFor(orientation)) {
			// Returning the input skips an unneeded copy.
			NJScanExifOperation.NORMAL -> return source
			NJScanExifOperation.FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
			NJScanExifOperation.ROTATE_180 -> matrix.setRotate(180f)
			NJScanExifOperation.FLIP_VERTICAL -> matrix.setScale(1f, -1f)
			NJScanExifOperation.TRANSPOSE -> {
				matrix.setRotate(90f)
				// postScale mirrors after the rotation.
				matrix.postScale(-1f, 1f)
			}
			NJScanExifOperation.ROTATE_90 -> matrix.setRotate(90f)
			NJScanExifOperation.TRANSVERSE -> {
				matrix.setRotate(-90f)
				matrix.postScale(-1f, 1f)
			}
			NJScanExifOperation.ROTATE_270 -> matrix.setRotate(-90f)
		}
		return try {
			val oriented = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
			// The source is recycled only if a new bitmap was made, never the one returned.
			if (oriented !== source) source.recycle()
			oriented
		} catch (error: OutOfMemoryError) {
			// Failures recycle the source too, so this call keeps no bitmap alive.
			source.recycle()
			null
		} catch (error: RuntimeException) {
			source.recycle()
			null
		}
	}
}
