// Stand-in for the uni-app host's UTSAndroid (io.dcloud.uts), which is not served. It is the
// host's side: the host attaches its context and current activity, and hands every activity result
// on to the plugins' onAppActivityResult listeners; the "main" dispatcher runs on the main looper.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

object UTSAndroid {
  private var hostContext: Context? = null
  private var hostActivity: Activity? = null
  private val activityResultListeners = mutableListOf<(Int, Int, Intent?) -> Unit>()

  /** Host side: the application context and the activity in front (null when there is none). */
  fun attachHost(context: Context?, activity: Activity?) {
    hostContext = context
    hostActivity = activity
  }

  /** Host side: an activity result of the host activity, handed on to every listener. */
  fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    for (listener in activityResultListeners.toList()) listener(requestCode, resultCode, data)
  }

  val appContext: Context?
    @JvmName("appContextProperty") get() = hostContext

  fun getAppContext(): Context? = hostContext

  fun getUniActivity(): Activity? = hostActivity

  fun onAppActivityResult(listener: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
    activityResultListeners.add(listener)
  }

  fun getDispatcher(name: String): UTSDispatcher = mainDispatcher

  private val mainDispatcher by lazy { UTSDispatcher(Handler(Looper.getMainLooper())) }
}

class UTSDispatcher internal constructor(private val handler: Handler) {
  fun async(action: (Any?) -> Unit, param: Any? = null) {
    handler.post { action(param) }
  }
}
