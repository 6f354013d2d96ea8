/*
 * Tracks one active override by token: begin replaces any earlier override, and tryExpire clears
 * it only if its token is still the latest.
 */
package uts.sdk.modules.njScan

internal class NJScanStatusOverrideGate {
    private var nextToken = 1L
    private var activeToken: Long? = null

    val hasActive: Boolean
        @Synchronized
        get() = activeToken != null

    @Synchronized
    fun begin(): Long {
        val token = nextToken
        nextToken += 1
        activeToken = token
        return token
    }

    @Synchronized
    fun tryExpire(token: Long): Boolean {
        if (activeToken != token) return false
        activeToken = null
        return true
    }

    @Synchronized
    fun cancel() {
        // Clears the override whatever its token, unlike tryExpire.
        activeToken = null
    }
}
