/*
 * Starts a UnionPay payment by finding UPPayAssistEx through reflection, so a missing SDK is
 * reported as a result instead of a crash. startPay chooses startSEPay when a non-blank seType is
 * given and startPay otherwise, resolves the method with getMethodCompat, and calls it statically.
 * On the first call, logOnce records SDK constants, device details and related installed apps.
 * Failures come back as strings, not exceptions.
 */
package uts.sdk.modules.hansUnionpay

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build

import io.dcloud.uts.toString

import java.lang.reflect.Method

object UnionPaySdkInvoker {
    private const val UPPAY_ASSIST_EX = "com.unionpay.UPPayAssistEx"
    @Volatile
    private var loggedOnce: Boolean = false

    /**
     * Returns null once the SDK call completes, sdk_missing when the class is absent, and
     * start_failed with the message for any other error.
     */
    fun startPay(activity: Activity, tn: String, mode: String, seType: String?): String? {
        try {
            val clz = Class.forName(UPPAY_ASSIST_EX)
            logOnce(activity, clz)

            // A blank or whitespace-only seType counts as absent, so "  " takes the plain startPay
            // path.
            val sType = seType?.trim()?.takeIf { it.isNotEmpty() }
            val methodName = if (sType != null) "startSEPay" else "startPay"
            val m = if (methodName == "startSEPay") {
                getMethodCompat(
                    clz,
                    methodName,
                    arrayOf(
                        Context::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java
                    )
                )
            } else {
                getMethodCompat(
                    clz,
                    methodName,
                    arrayOf(
                        Context::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java
                    )
                )
            }

            // TN 较长时只打印首尾部分，避免在日志中完整打印。
            val tnLogValue = if (tn.length > 10) tn.take(6) + "..." + tn.takeLast(4) else tn
            // A 20-character TN is logged as its first 6 and last 4 characters with len=20, and
            // one of 10 or fewer characters is logged whole.
            UnionPayLogger.log("UPPayAssistEx.$methodName invoking tn=$tnLogValue len=${tn.length} mode=$mode seType=${sType ?: "null"} pkg=${activity.packageName}")

            val ret = if (sType != null) {
                // The two Strings before tn are passed as null, and the argument order must match
                // the six-parameter signature resolved above.
                m.invoke(null, activity, null, null, tn, mode, sType)
            } else {
                m.invoke(null, activity, null, null, tn, mode)
            }
            UnionPayLogger.log("UPPayAssistEx.$methodName result=$ret (0=success, -1=fail)")
            // The SDK return code is only logged, so a -1 result still gives the caller null.
            return null
        } catch (e: ClassNotFoundException) {
            // Class.forName throws this before logOnce runs, so nothing is logged for a missing
            // SDK.
            return "sdk_missing"
        } catch (e: Throwable) {
            UnionPayLogger.warn("UPPayAssistEx startPay error: ${e.message}")
            // An InvocationTargetException can carry a null message, which yields
            // start_failed:unknown.
            return "start_failed:${e.message ?: "unknown"}"
        }
    }

    /**
     * Each lookup catches its own failure, so a missing field or package becomes null or false
     * instead of stopping the payment.
     */
    private fun logOnce(activity: Activity, clazz: Class<*>) {
        if (loggedOnce) return
        loggedOnce = true

        val version = try {
            clazz.getField("VERSION").get(null)?.toString(10)
        } catch (_: Throwable) {
            null
        }
        val sdkType = try {
            clazz.getField("SDK_TYPE").get(null)?.toString(10)
        } catch (_: Throwable) {
            null
        }

        val applicationInfo: ApplicationInfo = activity.applicationInfo
        val targetSdk = try {
            applicationInfo.targetSdkVersion
        } catch (_: Throwable) {
            null
        }

        val hasUnionpay = hasPkg(activity, "com.unionpay")
        val hasTsm = hasPkg(activity, "com.unionpay.tsmservice")
        val hasTsmMi = hasPkg(activity, "com.unionpay.tsmservice.mi")
        val hasHuawei = hasPkg(activity, "com.huawei.wallet")

        val env = mapOf(
            "UPPayAssistEx.VERSION" to version,
            "UPPayAssistEx.SDK_TYPE" to sdkType,
            "targetSdkVersion" to targetSdk,
            "device" to "${Build.MANUFACTURER} ${Build.MODEL}",
            "sdkInt" to Build.VERSION.SDK_INT,
            "pkg" to activity.packageName,
            "unionpayAppInstalled" to hasUnionpay,
            "tsmInstalled" to hasTsm,
            "miTsmInstalled" to hasTsmMi,
            "huaweiWalletInstalled" to hasHuawei
        )
        UnionPayLogger.log("sdk/env $env")
    }

    /**
     * A package that is not installed makes getPackageInfo throw, and that is mapped to false.
     */
    private fun hasPkg(activity: Activity, pkg: String): Boolean {
        return try {
            activity.packageManager.getPackageInfo(pkg, 0)
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Tries the given signature first. On a miss, when the first parameter is Context, it retries
     * with Activity in its place; otherwise it rethrows.
     */
    private fun getMethodCompat(clazz: Class<*>, name: String, paramTypes: Array<Class<*>>): Method {
        try {
            return clazz.getMethod(name, *paramTypes)
        } catch (e: NoSuchMethodException) {
            // 有些 SDK 会用 Activity 作为第一个参数。
            if (paramTypes.isNotEmpty() && paramTypes[0] == Context::class.java) {
                val p2 = paramTypes.copyOf()
                p2[0] = Activity::class.java
                // A second miss throws from here and reaches startPay's Throwable handler as
                // start_failed.
                return clazz.getMethod(name, *p2)
            }
            throw e
        }
    }
}
