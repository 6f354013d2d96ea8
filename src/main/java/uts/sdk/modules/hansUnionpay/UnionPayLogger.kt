/*
 * Process-wide switchable logger that tags each message and sends it to the uts console at log,
 * warn or error level.
 */
package uts.sdk.modules.hansUnionpay

import io.dcloud.uts.console

internal object UnionPayLogger {
    /**
     * Volatile so a toggle made on one thread is seen by logging calls on others; logging starts
     * enabled.
     */
    @Volatile
    private var enabled: Boolean = true

    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    @JvmStatic
    fun isEnabled(): Boolean {
        return this.enabled
    }

    @JvmStatic
    fun log(message: String) {
        if (!this.enabled) {
            return
        }
        // Console failures are swallowed so a log call can never throw into the payment flow.
        try {
            console.log("[hans-unionpay][android] " + message)
        } catch (e: Throwable) {}
    }

    @JvmStatic
    fun warn(message: String) {
        if (!this.enabled) {
            return
        }
        try {
            console.warn("[hans-unionpay][android] " + message)
        } catch (e: Throwable) {}
    }

    @JvmStatic
    fun error(message: String) {
        if (!this.enabled) {
            return
        }
        try {
            console.error("[hans-unionpay][android] " + message)
        } catch (e: Throwable) {}
    }
}
