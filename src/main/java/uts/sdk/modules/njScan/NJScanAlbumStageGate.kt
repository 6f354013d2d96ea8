/*
 * Issues increasing epochs so that only work tagged with the latest activation may start. pause
 * clears that epoch, and close disables the gate for good.
 */
package uts.sdk.modules.njScan

class NJScanAlbumStageGate {
    private var nextEpoch = 1L
    private var activeEpoch: Long? = null
    private var closed = false

    @Synchronized
    fun activate(): Long {
        if (closed) throw IllegalStateException("album stage gate is closed")
        val epoch = nextEpoch
        nextEpoch += 1
        activeEpoch = epoch
        return epoch
    }

    @Synchronized
    fun capture(): Long? = if (closed) null else activeEpoch

    @Synchronized
    fun canStart(epoch: Long): Boolean =
        !closed && activeEpoch == epoch

    @Synchronized
    fun pause() {
        activeEpoch = null
    }

    @Synchronized
    fun close() {
        closed = true
        activeEpoch = null
    }
}
