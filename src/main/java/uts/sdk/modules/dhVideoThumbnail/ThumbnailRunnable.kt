/*
 * Resolves videoPath to a local file, downloading network URLs into cacheDir, then extracts a
 * frame with the stored settings and passes error code, path, width and height to onDone.
 */
package uts.sdk.modules.dhVideoThumbnail

open class ThumbnailRunnable(
    private val videoPath: String,
    private val timeMs: Number,
    private val targetW: Number,
    private val targetH: Number,
    private val quality: Number,
    private val keepAspect: Boolean,
    private val cacheDir: String,
    private val onDone: ((Number, String, Number, Number) -> Unit)?
) : Runnable {
    override fun run() {
        val localPath: String

        if (isNetworkUrl(videoPath)) {
            val dlPath = downloadVideo(videoPath, cacheDir)

            // A null path means no local copy exists, so the job reports 8040005 with an empty
            // path and zero size and skips extraction.
            if (dlPath == null) {
                // Download failed
                onDone?.invoke(8040005, "", 0, 0)
                return
            }

            localPath = dlPath
        } else {
            localPath = toLocalPath(videoPath)
        }

        val result = extractFrame(
            localPath, timeMs, targetW, targetH, quality, keepAspect, cacheDir)

        onDone?.invoke(result.errorCode, result.path, result.w, result.h)
    }
}
