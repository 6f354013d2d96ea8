/*
 * Tracks a thread-safe pending flag for a notice. The flag can be consumed only once, and only
 * while the screen is resumed and still accepting results. shouldSave reports whether any of four
 * pending conditions requires saving state.
 */
package uts.sdk.modules.njScan

class NJScanRecreationNoticeGate(initialPending: Boolean) {
  private var pending = initialPending

  companion object {
    fun shouldSave(
      hasPendingNotice: Boolean,
      hasPendingOutcome: Boolean,
      hasActiveSelection: Boolean,
      hasPendingAlbumStart: Boolean
    ): Boolean {
      return hasPendingNotice || hasPendingOutcome || hasActiveSelection || hasPendingAlbumStart
    }
  }

  val hasPending: Boolean
    @Synchronized get() = pending

  @Synchronized
  fun markPending() {
    pending = true
  }

  @Synchronized
  fun tryConsume(isResumed: Boolean, isAccepting: Boolean): Boolean {
    // A call that returns false leaves the flag set, so a later call can still consume it.
    if (!pending || !isResumed || !isAccepting) {
      return false
    }
    pending = false
    return true
  }
}
