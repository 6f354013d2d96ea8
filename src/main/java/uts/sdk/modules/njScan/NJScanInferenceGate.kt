/*
 * Admits one inference at a time: tryAcquire issues a lease only while the gate is accepting and
 * idle, and holders check and release with that lease. Every method synchronizes on the gate, and
 * close stops new leases without clearing an active one.
 */
package uts.sdk.modules.njScan

class NJScanInferenceGate {
    private var active: NJScanInferenceLease? = null
    private var accepting = true
    private var nextId = 1L

    @Synchronized
    fun isAccepting(): Boolean = accepting

    val hasActiveInference: Boolean
        @Synchronized get() = active != null

    @Synchronized
    fun tryAcquire(ownerId: Long, generation: Long, source: String): NJScanInferenceLease? {
        if (!accepting || active != null) {
            return null
        }
        val lease = NJScanInferenceLease(
            id = nextId++,
            ownerId = ownerId,
            generation = generation,
            source = source
        )
        active = lease
        return lease
    }

    @Synchronized
    fun isLeaseCurrent(lease: NJScanInferenceLease): Boolean {
        // Data-class equality compares fields, and the id taken from nextId keeps each issued
        // lease distinct.
        return active == lease
    }

    @Synchronized
    fun release(lease: NJScanInferenceLease): Boolean {
        if (active != lease) {
            return false
        }
        active = null
        return true
    }

    @Synchronized
    fun close() {
        accepting = false
    }
}
