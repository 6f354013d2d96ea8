/*
 * Releases a shared resource only after teardown starts and all work on it has finished. At most
 * one inference runs at a time and is tracked by a token. Deliveries and feedback are counted, and
 * feedback can begin only while a delivery is open. The finish calls and beginTeardown hand the
 * resource back once, to whichever call finds the ledger drained after teardown, and return null
 * otherwise.
 */
package uts.sdk.modules.njScan

internal class NJScanTaskLedger<T> {
    data class Admission<T>(val resource: T, val token: Long)

    private var resource: T? = null
    private var nextToken = 1L
    private var activeInferenceToken: Long? = null
    private var activeDeliveries = 0
    private var activeFeedback = 0
    private var accepting = true

    @Synchronized
    fun install(value: T) {
        // Install is allowed once, before teardown; a second install or a closing ledger throws
        // IllegalStateException.
        check(accepting && resource == null) { "resource already installed or ledger closing" }
        resource = value
    }

    @Synchronized
    fun tryAdmitInference(): Admission<T>? {
        val current = resource ?: return null
        if (!accepting || activeInferenceToken != null) return null
        val token = nextToken
        nextToken += 1
        activeInferenceToken = token
        return Admission(current, token)
    }

    @Synchronized
    fun finishInference(admission: Admission<T>): T? {
        // A repeated or stale admission returns null and leaves the active token untouched.
        if (activeInferenceToken != admission.token) return null
        activeInferenceToken = null
        return detachIfDrained()
    }

    @Synchronized
    fun beginDelivery(): Boolean {
        if (!accepting || resource == null) return false
        activeDeliveries += 1
        return true
    }

    @Synchronized
    fun beginFeedbackFromDelivery(): Boolean {
        if (activeDeliveries <= 0 || resource == null) return false
        activeFeedback += 1
        return true
    }

    @Synchronized
    fun finishDelivery(): T? {
        // The guard keeps unmatched finish calls from pushing the count below zero.
        if (activeDeliveries > 0) activeDeliveries -= 1
        return detachIfDrained()
    }

    @Synchronized
    fun finishFeedback(): T? {
        if (activeFeedback > 0) activeFeedback -= 1
        return detachIfDrained()
    }

    @Synchronized
    fun beginTeardown(): T? {
        accepting = false
        return detachIfDrained()
    }

    @Synchronized
    fun isDrained(): Boolean {
        return !accepting &&
            resource == null &&
            activeInferenceToken == null &&
            activeDeliveries == 0 &&
            activeFeedback == 0
    }

    private fun detachIfDrained(): T? {
        if (
            accepting ||
            activeInferenceToken != null ||
            activeDeliveries != 0 ||
            activeFeedback != 0
        ) {
            return null
        }
        val current = resource
        resource = null
        return current
    }
}
