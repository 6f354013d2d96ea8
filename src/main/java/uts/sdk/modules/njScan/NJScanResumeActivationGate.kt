/*
 * Issues rising tokens so that only the latest scheduled activation can fire, just once, and only
 * while resumed and accepting; invalidate cancels it.
 */
package uts.sdk.modules.njScan

internal class NJScanResumeActivationGate {
    private var nextToken = 1L
    private var pendingToken: Long? = null

    @Synchronized
    fun schedule(): Long {
        val token = nextToken
        nextToken += 1
        pendingToken = token
        return token
    }

    @Synchronized
    fun invalidate() {
        nextToken += 1
        pendingToken = null
    }

    @Synchronized
    fun tryActivate(
        token: Long,
        isResumed: Boolean,
        isAccepting: Boolean
    ): Boolean {
        if (pendingToken != token || !isResumed || !isAccepting) return false
        // Clearing the token makes it single-use.
        pendingToken = null
        return true
    }
}
