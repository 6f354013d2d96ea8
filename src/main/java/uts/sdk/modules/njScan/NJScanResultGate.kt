/*
 * Decides whether each scan result is delivered. It rejects results after closing and repeated
 * format/identity pairs within the duplicate interval. In single-shot mode the gate closes itself
 * after the first accepted result.
 */
package uts.sdk.modules.njScan

import java.util.concurrent.atomic.AtomicBoolean

internal class NJScanResultGate(
  private val continuous: Boolean,
  private val duplicateIntervalMs: Long,
  clockMs: () -> Long
) {
  private val open = AtomicBoolean(true)
  private val duplicateGate = NJScanDuplicateGate(clockMs)
  private val decisionLock = Any()

  val isAccepting: Boolean
    get() = open.get()

  fun tryAccept(result: NJScanNativeResult): Boolean {
    synchronized(decisionLock) {
      if (!open.get()) {
        return false
      }
      // Uses the same precedence as NJScanPolicy.dedupContent and falls back to the result text.
      val identity = result.rawValue
        ?.takeUnless { it.isEmpty() }
        ?: result.rawBytesBase64?.takeUnless { it.isEmpty() }
        ?: result.displayValue?.takeUnless { it.isEmpty() }
        ?: result.text
      if (!duplicateGate.shouldAllow(result.format, identity, duplicateIntervalMs)) {
        return false
      }
      // close() clears open without taking the lock, so this second check stops a result from
      // passing a close that happened during the duplicate check.
      if (!open.get()) {
        return false
      }
      // The compare-and-set lets only one result through when the gate is not continuous.
      return continuous || open.compareAndSet(true, false)
    }
  }

  fun close() {
    // Clearing the flag before taking the lock makes a tryAccept that is already running fail its
    // next check.
    open.compareAndSet(true, false)
    synchronized(decisionLock) {
      duplicateGate.clear()
    }
  }
}
