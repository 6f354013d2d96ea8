/*
 * Extracts still frames from local or remote videos as JPEG files in the app cache directory and
 * reports them through option callbacks. getThumbnail and getThumbnails check the video path and
 * fill in defaults. They then start a new thread with a runnable whose callback turns the result
 * code into one success or fail call, followed by complete. The helpers handle paths, download
 * remote videos into the cache directory with a URL-to-file cache, pull a key frame, scale it and
 * write it out. Failures are numeric codes whose messages come from ThumbnailErrors.
 */
package uts.sdk.modules.dhVideoThumbnail

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.times
import io.dcloud.uts.toString
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

// ============== 原生工具函数 ==============

val UniErrorSubject = "dh-video-thumbnail";

/**
 * Codes not in this table get an empty errMsg from ThumbnailFailImpl.
 */
val ThumbnailErrors = Map<Number, String>(
    _uA(
        _uA(8040001, "视频文件不存在"),
        _uA(8040002, "视频格式不支持"),
        _uA(8040003, "帧提取失败"),
        _uA(8040004, "图片保存失败"),
        _uA(8040005, "网络视频下载失败"),
        _uA(8040006, "参数无效")
    )
)

// 远程视频下载缓存（URL → 本地文件路径）
val _downloadCache = Map<String, String>()

/** 获取缓存目录绝对路径 */
fun getCacheDir(): String {
    // Falls back to "/tmp" when there is no app context.
    return UTSAndroid.appContext?.cacheDir?.getAbsolutePath() ?: "/tmp"
}

/** 生成图片输出文件路径 */
fun generateOutputPath(cacheDir: String): String {
    val ts = Date.now()
    // Names carry the millisecond clock plus a random 0–99999, so two frames written in the same
    // millisecond clash only on equal random values.
    val rand = Math.floor(Math.random() * 100000)
    return "${cacheDir}/dh_vt_${ts.toString(10)}_${rand.toString(10)}.jpg"
}

/** 判断是否网络 URL */
fun isNetworkUrl(path: String): Boolean {
    return path.startsWith("http://") || path.startsWith("https://")
}

/** 去掉 file:// 前缀 */
fun toLocalPath(path: String): String {
    return if (path.startsWith("file://")) path.substring(7) else path
}

/** 缩放 Bitmap */
fun scaleBitmap(bitmap: Bitmap, targetW: Number, targetH: Number, keepAspect: Boolean): Bitmap {
    // With neither target side set there is no scaling, and the original bitmap is returned.
    if (targetW <= 0 && targetH <= 0) return bitmap

    val origW = bitmap.getWidth().toDouble()
    val origH = bitmap.getHeight().toDouble()

    var newW = if (targetW > 0) targetW else origW
    var newH = if (targetH > 0) targetH else origH

    if (keepAspect) {
        // The 999999 sentinel keeps an unset side from ever being the smallest factor. For a
        // 1920x1080 source, targetW 320 with targetH 0 gives scale 1/6 and 320x180. A 320x320 box
        // also gives 320x180, because the smaller factor wins.
        val scaleX = if (targetW > 0) targetW.toDouble() / origW else 999999.0
        val scaleY = if (targetH > 0) targetH.toDouble() / origH else 999999.0
        val scale = if (scaleX < scaleY) scaleX else scaleY
        newW = origW * scale
        newH = origH * scale
    }

    // Without keepAspect, an unset side keeps its original length, so 320 and 0 give 320x1080.
    // toInt truncates fractions, and targets larger than the source upscale it.
    return Bitmap.createScaledBitmap(bitmap, newW.toInt(), newH.toInt(), true)
}

/** 下载网络视频到本地临时文件，返回本地路径；带缓存（同步：工作线程共用缓存） */
@Synchronized
fun downloadVideo(videoUrl: String, cacheDir: String): String? {
    // Check download cache first
    if (_downloadCache.has(videoUrl)) {
        val cached: String = _downloadCache.get(videoUrl) as String
        // If the cached file was deleted from disk, the stale entry is dropped and the video is
        // downloaded again.
        if (File(cached).exists()) return cached
        _downloadCache.delete(videoUrl)
    }
    // Generate temp file
    val fileName = "dh_vt_dl_${Date.now().toString(10)}_${Math.floor(Math.random() * 100000).toString(10)}.tmp"
    val tmpFile = "${cacheDir}/${fileName}"
    var conn: HttpURLConnection? = null
    try {
        val url = URL(videoUrl)
        conn = url.openConnection() as HttpURLConnection
        // Connecting may take up to 30 s and each read up to 60 s; a timeout lands in the catch
        // and returns null.
        conn.setConnectTimeout(30000)
        conn.setReadTimeout(60000)
        conn.connect()
        // Any status other than 200 returns null before the temp file exists, so nothing needs
        // deleting.
        if (conn.getResponseCode() != 200) {
            conn.disconnect()
            return null
        }
        conn.getInputStream().use { input -> FileOutputStream(tmpFile).use { output ->
            val buf = ByteArray(65536)
            var len = input.read(buf)
            while (len != -1) {
                output.write(buf, 0, len)
                len = input.read(buf)
            }
            output.flush()
        } }
        conn.disconnect()
        // The URL is cached only after the whole body has been written and flushed.
        _downloadCache.set(videoUrl, tmpFile)
        return tmpFile
    } catch (err: Throwable) {
        console.error("[dh-video-thumbnail] 下载失败:", err)
        // A dropped transfer leaves no open stream, connection or partial file behind.
        conn?.disconnect()
        File(tmpFile).delete()
        return null
    }
}

// ============== 单帧提取 ==============

fun extractFrame(
    localPath: String,
    timeMs: Number,
    targetW: Number,
    targetH: Number,
    quality: Number,
    keepAspect: Boolean,
    cacheDir: String
): FrameResult {
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(localPath)
    } catch (err: Throwable) {
        retriever.release()
        return FrameResult(8040002, "", 0, 0)
    }
    // Milliseconds become microseconds, so 1500 ms becomes 1500000 µs; the returned key frame may
    // lie before or after that time.
    val timeUs = (timeMs * 1000.0).toLong()
    // OPTION_CLOSEST_SYNC：取最接近该时间的关键帧
    val bitmap = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
    // The retriever is released before the null check, so no later return leaks it.
    retriever.release()

    if (bitmap == null) {
        return FrameResult(8040003, "", 0, 0)
    }

    // 缩放
    // A target side that rounds to 0 makes scaling throw, which is reported as 8040003.
    val scaled = try {
        scaleBitmap(bitmap, targetW, targetH, keepAspect)
    } catch (err: Throwable) {
        return FrameResult(8040003, "", 0, 0)
    }

    // 保存
    val outputPath = generateOutputPath(cacheDir)
    try {
        FileOutputStream(outputPath).use { out ->
            scaled.compress(Bitmap.CompressFormat.JPEG, quality.toInt(), out)
            out.flush()
        }
    } catch (err: Throwable) {
        return FrameResult(8040004, "", 0, 0)
    }

    return FrameResult(0, "file://${outputPath}", scaled.getWidth().toDouble(), scaled.getHeight().toDouble())
}

/**
 * 截取视频指定时间的帧图片
 */
fun getThumbnail(options: ThumbnailOptions) {
    val videoPath = options.videoPath ?: ""
    // An empty or missing path fails with 8040006 and then calls complete, synchronously on the
    // caller's thread. Every other outcome arrives through the runnable's callback.
    if (videoPath.length == 0) {
        options.fail?.invoke(ThumbnailFailImpl(8040006))
        options.complete?.invoke()
        return
    }
    // The defaults are time 0, width and height 0, JPEG quality 80 and a kept aspect ratio.
    val time = options.time ?: 0
    val width = options.width ?: 0
    val height = options.height ?: 0
    val quality = options.quality ?: 80
    val keepAspectRatio = options.keepAspectRatio ?: true

    val cacheDir = getCacheDir()
    val runnable = ThumbnailRunnable(videoPath, time, width, height, quality, keepAspectRatio, cacheDir) { errorCode, path, w, h ->
        if (numberEquals(errorCode, 0)) {
            options.success?.invoke(ThumbnailResult(path, w, h))
        } else {
            // Only 8040001, 8040002, 8040004 and 8040005 pass through; any other nonzero code,
            // such as 8040006, is reported as 8040003.
            var code = 8040003
            if (numberEquals(errorCode, 8040001)) code = 8040001
            else if (numberEquals(errorCode, 8040002)) code = 8040002
            else if (numberEquals(errorCode, 8040004)) code = 8040004
            else if (numberEquals(errorCode, 8040005)) code = 8040005
            options.fail?.invoke(ThumbnailFailImpl(code))
        }
        options.complete?.invoke()
    }
    Thread(runnable).start()
}

/**
 * 截取视频多个时间点的帧图片
 */
fun getThumbnails(options: BatchThumbnailOptions) {
    val videoPath = options.videoPath ?: ""
    if (videoPath.length == 0) {
        options.fail?.invoke(ThumbnailFailImpl(8040006))
        options.complete?.invoke()
        return
    }

    // 构建时间点列表
    val timeList = UTSArray<Number>()
    // Explicit times take priority over interval; with neither set, a single frame at 0 is taken.
    if (options.times != null && options.times!!.length > 0) {
        for (i in 0 until options.times!!.length.toInt()) {
            timeList.push(options.times!![i])
        }
    } else if (options.interval != null && options.interval!! > 0) {
        val count = options.count ?: 10
        val interval = options.interval!!
        var t: Number = 0.0
        // Interval 2000 with count 3 gives [0, 2000, 4000]. Count defaults to 10, and a count of 0
        // or less leaves the list empty.
        while (timeList.length < count) {
            timeList.push(t)
            t = t + interval
        }
    } else {
        timeList.push(0)
    }

    val width = options.width ?: 0
    val height = options.height ?: 0
    val quality = options.quality ?: 80
    val keepAspectRatio = options.keepAspectRatio ?: true

    val cacheDir = getCacheDir()
    val runnable = BatchThumbnailRunnable(videoPath, timeList, width, height, quality, keepAspectRatio, cacheDir) { errorCode, paths, times ->
        if (numberEquals(errorCode, 0)) {
            options.success?.invoke(BatchThumbnailResult(paths, times))
        } else {
            // Unlike the single-frame mapping, 8040004 is not passed through here, so a save
            // failure is reported as 8040003.
            var code = 8040003
            if (numberEquals(errorCode, 8040001)) code = 8040001
            else if (numberEquals(errorCode, 8040002)) code = 8040002
            else if (numberEquals(errorCode, 8040005)) code = 8040005
            options.fail?.invoke(ThumbnailFailImpl(code))
        }
        options.complete?.invoke()
    }
    Thread(runnable).start()
}

// ============== JS 导出函数 ==============

/**
 * 获取单个视频截帧 - 回调方式
 */
fun getThumbnailByJs(options: ThumbnailOptionsJSONObject) {
    // Copies the JS option object into ThumbnailOptions, wrapping each callback so that a missing
    // one is skipped.
    getThumbnail(
        ThumbnailOptions(
            videoPath = options.videoPath,
            time = options.time,
            width = options.width,
            height = options.height,
            quality = options.quality,
            keepAspectRatio = options.keepAspectRatio,
            success = { res -> options.success?.invoke(res) },
            fail = { res -> options.fail?.invoke(res) },
            complete = { options.complete?.invoke() }
        )
    )
}

/**
 * 批量获取视频截帧 - 回调方式
 */
fun getThumbnailsByJs(options: BatchThumbnailOptionsJSONObject) {
    // Forwards the batch options the same way, including times, interval and count.
    getThumbnails(
        BatchThumbnailOptions(
            videoPath = options.videoPath,
            times = options.times,
            interval = options.interval,
            count = options.count,
            width = options.width,
            height = options.height,
            quality = options.quality,
            keepAspectRatio = options.keepAspectRatio,
            success = { res -> options.success?.invoke(res) },
            fail = { res -> options.fail?.invoke(res) },
            complete = { options.complete?.invoke() }
        )
    )
}
