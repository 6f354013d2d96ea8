/*
 * Extracts JPEG thumbnails from one video as a Runnable. run resolves a local path, downloading
 * network URLs into cacheDir, and opens a MediaMetadataRetriever. It then grabs, scales and saves
 * one frame for each requested millisecond time. Results go to onDone as code 0 with the saved
 * paths and times, or as an error code with empty arrays.
 */
package uts.sdk.modules.dhVideoThumbnail

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.times
import java.io.FileOutputStream

internal class BatchThumbnailRunnable(
    private val videoPath: String,
    private val timesMs: UTSArray<Number>,
    private val targetW: Number,
    private val targetH: Number,
    private val quality: Number,
    private val keepAspect: Boolean,
    private val cacheDir: String,
    private val onDone: ((code:Number, paths:UTSArray<String>, times:UTSArray<Number>)->Unit)?,
): Runnable {
	override fun run() :Unit {
		// Resolve local path (download if needed)
		val localPath: String
		if (isNetworkUrl(videoPath)) {
			val downloaded = downloadVideo(videoPath, cacheDir)
			// A failed download ends the run with code 8040005 before any retriever is created.
			if (downloaded == null) {
				onDone?.invoke(8040005, UTSArray(), UTSArray())
				return
			}
			localPath = downloaded
		} else {
			localPath = toLocalPath(videoPath)
		}
		// Open retriever
		val retriever = MediaMetadataRetriever()
		try {
			retriever.setDataSource(localPath)
		} catch (e: Throwable) {
			// The retriever is released before returning so it is not left open when the source
			// cannot be read.
			retriever.release()
			onDone?.invoke(8040002, UTSArray(), UTSArray())
			return
		}
		val outPaths = UTSArray<String>()
		val outTimes = UTSArray<Number>()
		var i: Number = 0
		while (i < timesMs.length) {
			val tMs = timesMs[i]
			// Times are multiplied by 1000 because the retriever takes microseconds, so 1500 ms
			// becomes 1500000. A null bitmap or any exception skips that time, so the outputs can
			// be shorter than timesMs.
			try {
				// Time in microseconds; OPTION_CLOSEST_SYNC takes the nearest sync frame
				val bitmap = retriever.getFrameAtTime(
					(tMs * 1000.0).toLong(),
					MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
				)
				if (bitmap != null) {
					val scaled = scaleBitmap(bitmap, targetW, targetH, keepAspect)
					val outPath = generateOutputPath(cacheDir)
					FileOutputStream(outPath).use { fos ->
						scaled.compress(Bitmap.CompressFormat.JPEG, quality.toInt(), fos)
						fos.flush()
					}
					// The time is pushed only after the file is written, which keeps outPaths and
					// outTimes the same length.
					outPaths.push("file://" + outPath)
					outTimes.push(tMs)
				}
			} catch (_: Throwable) {
				// skip a frame whose decoding, scaling or saving failed
			}
			i++
		}
		retriever.release()
		// Code 0 is sent even when every frame was skipped, in which case both arrays are empty.
		onDone?.invoke(0, outPaths, outTimes)
	}
}
