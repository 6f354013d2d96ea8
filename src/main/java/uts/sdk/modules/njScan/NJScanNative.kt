/*
 * Runs at most one scan session at a time and connects the caller's callbacks to NJScanActivity.
 * open registers the session under the object lock and posts the page launch to the main thread.
 * The page then attaches to get the config and an owner id, takes inference leases, emits results
 * and asks to finish. Every way of ending goes through lockTerminal, which records only the first
 * reason. finalizeSession then clears the session on the main thread once no inference is active
 * and runs the callbacks outside the lock.
 */
package uts.sdk.modules.njScan

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

object NJScanNative {
	private val mainHandler = Handler(Looper.getMainLooper())
	/**
	 * Non-null from a successful open until finalizeSession clears it, and read and written only
	 * inside synchronized(this); a second open fails while it is set.
	 */
	private var activeSession: Session? = null
	
	data class NJScanAttachment(
		val config: NJScanConfig,
		val ownerId: Long
	)
	
	/**
	 * A snapshot taken under the lock, so the callbacks can run after the lock is released and
	 * activeSession is already null.
	 */
	private data class Delivery(
		val result: NJScanNativeResult?,
		val failureCode: Int?,
		val failureDetail: String,
		val completion: NJScanCompletion,
		val onResult: (NJScanNativeResult) -> Unit,
		val onFailure: (Int, String) -> Unit,
		val onComplete: (NJScanCompletion) -> Unit
	)
	
	internal class Session(
		val config: NJScanConfig,
		val startedAtMs: Long,
		val onResult: (NJScanNativeResult) -> Unit,
		val onFailure: (Int, String) -> Unit,
		val onComplete: (NJScanCompletion) -> Unit
	) {
		// Set once the session has reached its final state; later terminal requests are ignored.
		val terminalLocked = AtomicBoolean(false)
		val inferenceGate = NJScanInferenceGate()
		/**
		 * Gets the continuous flag, the duplicate interval and a monotonic clock; lockTerminal and
		 * finalizeSession close it so later results are refused.
		 */
		val resultGate = NJScanResultGate(config.continuous, config.duplicateIntervalMs, { SystemClock.elapsedRealtime() })
		var activity: WeakReference<NJScanActivity?> = WeakReference<NJScanActivity?>(null)
		/**
		 * Zero means no page is attached; attach hands out ids starting at 1, so a recreated page
		 * gets a new id and the old page's id no longer matches.
		 */
		var currentOwnerId: Long = 0L
		var nextOwnerId: Long = 1L
		/**
		 * The initial torch setting is handed out once per session, even if the page is recreated.
		 */
		var initialTorchConsumed: Boolean = false
		var count: Int = 0
		var reason: String? = null
		var failureCode: Int? = null
		var failureDetail: String = ""
		/**
		 * Held until finalizeSession passes it to onResult.
		 */
		var pendingOneShotResult: NJScanNativeResult? = null
	}
	
	/**
	 * Returns false without side effects if a session is already active; otherwise it returns true
	 * at once and the page starts later on the main thread.
	 */
	@JvmStatic
	fun open(activity: Activity, config: NJScanConfig, onResult: (NJScanNativeResult) -> Unit, onFailure: (Int, String) -> Unit, onComplete: (NJScanCompletion) -> Unit): Boolean {
		val session: Session
		synchronized(this) {
			if (activeSession != null) {
				return false
			}
			session = Session(config, SystemClock.elapsedRealtime(), onResult, onFailure, onComplete)
			activeSession = session
		}
		mainHandler.post({
			val shouldStart: Boolean
			synchronized(this) {
				// This is checked again because close may have ended the session between
				// registration and this post.
				shouldStart = activeSession === session && !session.terminalLocked.get()
			}
			if (!shouldStart) {
				return@post
			}
			try {
				activity.startActivity(Intent(activity, NJScanActivity::class.java))
			} catch (e: Throwable) {
				val shouldFinalize: Boolean
				// A failed launch is recorded as "error" with a fixed code and the exception
				// message, or a fixed text if there is none; finalizing reports it through
				// onFailure and onComplete.
				shouldFinalize = lockTerminal(session, "error", 9011003, e.message ?: "无法启动扫码页面")
				if (shouldFinalize) {
					finalizeSession(session)
				}
			}
		})
		return true
	}
	
	@JvmStatic
	fun close() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			closeOnMain()
		} else {
			mainHandler.post { closeOnMain() }
		}
	}
	
	private fun closeOnMain() {
		val session: Session?
		val activity: NJScanActivity?
		synchronized(this) {
			session = activeSession
			if (session == null) {
				return
			}
			// If the session is already terminal, the path that locked it is responsible for
			// finalizing.
			if (!lockTerminal(session, "programmatic", null, "")) {
				return
			}
			activity = session.activity.get()
		}
		// An attached page finishes itself; otherwise the session is finalized directly.
		if (activity != null) {
			activity.beginFinishFromCoordinator()
		} else {
			finalizeSession(session!!)
		}
	}
	
	internal fun attach(activity: NJScanActivity): NJScanAttachment? {
		synchronized(this) {
			val session = activeSession
			if (session == null || session.terminalLocked.get()) {
				return null
			}
			// For example, the first page gets 1 and a page recreated after rotation gets 2,
			// leaving nextOwnerId at 3.
			val ownerId = session.nextOwnerId
			session.nextOwnerId = ownerId + 1
			session.currentOwnerId = ownerId
			session.activity = WeakReference<NJScanActivity?>(activity)
			return NJScanAttachment(session.config, ownerId)
		}
	}
	
	internal fun consumeInitialTorch(): Boolean {
		synchronized(this) {
			val session = activeSession
			// Returns config.initialTorch on the first call only, and false after that or when no
			// session exists.
			if (session == null || session.initialTorchConsumed) {
				return false
			}
			session.initialTorchConsumed = true
			return session.config.initialTorch
		}
	}
	
	internal fun currentCount(): Int {
		synchronized(this) {
			val session = activeSession
			return if (session != null) session.count else 0
		}
	}
	
	internal fun tryAcquireInference(activity: NJScanActivity, ownerId: Long, generation: Long, source: String): NJScanInferenceLease? {
		synchronized(this) {
			val session = activeSession
			// Only the attached page with its current owner id may start inference.
			if (session == null || session.terminalLocked.get() || session.activity.get() !== activity || session.currentOwnerId != ownerId) {
				return null
			}
			return session.inferenceGate.tryAcquire(ownerId, generation, source)
		}
	}
	
	internal fun isCurrentOwner(activity: NJScanActivity, ownerId: Long): Boolean {
		synchronized(this) {
			val session = activeSession
			return session != null && !session.terminalLocked.get() && session.activity.get() === activity && session.currentOwnerId == ownerId
		}
	}
	
	internal fun isLeaseCurrent(lease: NJScanInferenceLease): Boolean {
		synchronized(this) {
			return activeSession?.inferenceGate?.isLeaseCurrent(lease) == true
		}
	}
	
	internal fun hasActiveInference(): Boolean {
		synchronized(this) {
			return activeSession?.inferenceGate?.hasActiveInference == true
		}
	}
	
	internal fun releaseInference(lease: NJScanInferenceLease) {
		var activity: NJScanActivity? = null
		var finalizeAfterRelease: Session? = null
		synchronized(this) {
			val session = activeSession ?: return
			// The gate may reject a lease, for example a stale one, and then nothing is notified.
			if (!session.inferenceGate.release(lease)) {
				return
			}
			activity = session.activity.get()
			// A terminated session without a page was waiting for this inference to finish.
			if (session.terminalLocked.get() && activity == null) {
				finalizeAfterRelease = session
			}
		}
		val notifyOwner: () -> Unit = {
			activity?.onSessionInferenceAvailable(lease.ownerId, lease.source)
			finalizeAfterRelease?.let { finalizeSession(it) }
		}
		// The notification and any deferred finalize always run on the main thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			notifyOwner()
		} else {
			mainHandler.post { notifyOwner() }
		}
	}
	
	internal fun emitResult(candidate: NJScanCandidate, source: String): Boolean {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw IllegalStateException("results must be emitted on main")
		}
		// A candidate that NJScanPolicy does not convert is dropped with false.
		val result = NJScanPolicy.toNativeResult(candidate, source) ?: return false
		val session: Session
		synchronized(this) {
			val currentSession = activeSession
			if (currentSession == null || currentSession.terminalLocked.get()) {
				return false
			}
			session = currentSession
		}
		// tryAccept runs outside the lock, so the state is checked again below before counting.
		if (!session.resultGate.tryAccept(result)) {
			return false
		}
		val callback: ((NJScanNativeResult) -> Unit)?
		synchronized(this) {
			if (activeSession !== session || session.terminalLocked.get()) {
				return false
			}
			// The count includes each accepted result in both modes and is reported in
			// NJScanCompletion.
			session.count = session.count + 1
			if (session.config.continuous) {
				callback = session.onResult
			} else {
				// One-shot results are delivered when the session is finalized.
				if (!session.terminalLocked.compareAndSet(false, true)) {
					return false
				}
				session.reason = "success"
				session.pendingOneShotResult = result
				callback = null
			}
		}
		val canDeliver: Boolean
		synchronized(this) {
			// In one-shot mode the session was just locked, so canDeliver is false, but callback
			// is null and true is still returned. The session is not finalized here.
			canDeliver = activeSession === session && !session.terminalLocked.get() && session.resultGate.isAccepting
		}
		if (callback != null && !canDeliver) {
			return false
		}
		callback?.invoke(result)
		return true
	}
	
	internal fun finish(activity: NJScanActivity, reason: String, failureCode: Int? = null, detail: String = ""): Boolean {
		synchronized(this) {
			val session = activeSession
			if (session == null) {
				return false
			}
			val owner = session.activity.get()
			// When no page is attached, any caller may end the session. The return value says
			// whether this call set the terminal state.
			if (owner != null && owner !== activity) {
				return false
			}
			return lockTerminal(session, reason, failureCode, detail)
		}
	}
	
	internal fun onActivityDestroyed(activity: NJScanActivity, isChangingConfigurations: Boolean) {
		val session: Session
		synchronized(this) {
			session = activeSession ?: return
			if (session.activity.get() !== activity) {
				return
			}
			session.activity.clear()
			session.currentOwnerId = 0L
			// A configuration change leaves a live session open so the recreated page can attach
			// with a new owner id.
			if (isChangingConfigurations && !session.terminalLocked.get()) {
				return
			}
			if (!session.terminalLocked.get()) {
				lockTerminal(session, "interrupted", null, "")
			}
			// While inference is running, releaseInference finalizes later.
			if (session.inferenceGate.hasActiveInference) {
				return
			}
		}
		finalizeSession(session)
	}
	
	private fun lockTerminal(session: Session, reason: String, failureCode: Int?, detail: String): Boolean {
		// Only the first terminal request records its reason, code and detail; for example, a
		// close after an "error" keeps "error".
		if (!session.terminalLocked.compareAndSet(false, true)) {
			return false
		}
		session.reason = reason
		session.failureCode = failureCode
		session.failureDetail = detail
		session.resultGate.close()
		session.inferenceGate.close()
		return true
	}
	
	private fun finalizeSession(session: Session) {
		// Re-posts itself so the state changes and callbacks always run on the main thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mainHandler.post { finalizeSession(session) }
			return
		}
		val delivery: Delivery
		synchronized(this) {
			// Does nothing for a replaced session or while inference is still running.
			if (activeSession !== session || session.inferenceGate.hasActiveInference) {
				return
			}
			activeSession = null
			session.activity.clear()
			session.resultGate.close()
			delivery = Delivery(
				session.pendingOneShotResult,
				session.failureCode,
				session.failureDetail,
				NJScanCompletion(
					session.reason ?: "interrupted",
					session.count,
					(SystemClock.elapsedRealtime() - session.startedAtMs).coerceAtLeast(0)
				),
				session.onResult,
				session.onFailure,
				session.onComplete
			)
		}
		// Callbacks run outside the lock; completion is always reported.
		try {
			// Callbacks run in order: the one-shot result, then any failure, then completion.
			delivery.result?.let { delivery.onResult(it) }
			delivery.failureCode?.let { delivery.onFailure(it, delivery.failureDetail) }
		} finally {
			delivery.onComplete(delivery.completion)
		}
	}
}
