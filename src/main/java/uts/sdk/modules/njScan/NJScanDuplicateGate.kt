/*
 * Limits repeated scan results: shouldAllow accepts a format/content pair at most once per
 * interval, timed by the injected clock, and every public method synchronizes on the gate.
 */
package uts.sdk.modules.njScan

class NJScanDuplicateGate(private val clockMs: () -> Long) {
	private val lastAcceptedAtMs = mutableMapOf<String, Long>()

	@Synchronized
	fun shouldAllow(format: String, content: String, intervalMs: Long): Boolean {
		// A zero or negative interval turns deduplication off and records nothing.
		if (intervalMs <= 0) {
			return true
		}
		// 同一格式与内容在时间窗口内只放行一次；先清理过期 key 再判断。
		val now = clockMs()
		removeExpiredKeys(now, intervalMs)
		// The NUL separator keeps pairs such as ("a","bc") and ("ab","c") apart.
		val key = "$format\u0000$content"
		val lastAcceptedAt = lastAcceptedAtMs[key]
		if (lastAcceptedAt != null && now - lastAcceptedAt < intervalMs) {
			return false
		}
		lastAcceptedAtMs[key] = now
		return true
	}

	@Synchronized
	fun clear() {
		lastAcceptedAtMs.clear()
	}

	@Synchronized
	internal fun getTrackedKeyCount(): Int = lastAcceptedAtMs.size

	private fun removeExpiredKeys(now: Long, intervalMs: Long) {
		// 移除已超出时间窗口的 key，使用 now - accepted >= interval 与窗口判断保持一致。
		val iterator = lastAcceptedAtMs.entries.iterator()
		while (iterator.hasNext()) {
			if (now - iterator.next().value >= intervalMs) {
				iterator.remove()
			}
		}
	}
}
