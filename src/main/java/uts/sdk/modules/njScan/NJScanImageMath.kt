/*
 * Picks a power-of-two downsampling factor for a target longest edge and compares edge lengths,
 * using Long arithmetic so doubling cannot overflow Int.
 */
package uts.sdk.modules.njScan

object NJScanImageMath {
    // Smallest power-of-two sample size that brings the longest edge down to the target.
    fun sampleSize(width: Int, height: Int, targetLongestEdge: Int): Int {
        require(width > 0 && height > 0 && targetLongestEdge > 0)
        var sampleSize = 1L
        val longestEdge = Math.max(width.toLong(), height.toLong())
        val target = targetLongestEdge.toLong()
        // Example: longest edge 4000 with target 1000 tries 1, 2, 4 and stops at 4, because
        // ceil(4000 / 4) = 1000 is not above 1000.
        while (
            sampleSize <= 0x3fff_ffff &&
            ceilDivide(longestEdge, sampleSize) > target
        ) {
            sampleSize *= 2L
        }
        return sampleSize.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    fun needsSecondPass(originalLongestEdge: Int, firstPassLongestEdge: Int): Boolean {
        return originalLongestEdge.toLong() > firstPassLongestEdge
    }

    private fun ceilDivide(value: Long, divisor: Long): Long {
        return value / divisor + if (value % divisor == 0L) 0L else 1L
    }
}
