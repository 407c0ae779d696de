// Stand-in for the uni-app runtime's UTSAndroid (io.dcloud.uts), which hosts this plugin: the app's
// activity and its results, handed over by the host through setUniActivity and dispatchActivityResult.
package io.dcloud.uts

import android.app.Activity
import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList

object UTSAndroid {
    private var activity: Activity? = null
    private val resultCallbacks = CopyOnWriteArrayList<(Number, Number, Intent?) -> Unit>()

    fun getUniActivity(): Activity? = activity

    fun onAppActivityResult(callback: (requestCode: Number, resultCode: Number, data: Intent?) -> Unit) {
        resultCallbacks.add(callback)
    }

    fun `typeof`(value: Any?): String = when (value) {
        is String -> "string"
        is Function<*> -> "function"
        is Number -> "number"
        is Boolean -> "boolean"
        else -> "object"
    }

    /** The host's part: the activity the app runs in. */
    fun setUniActivity(activity: Activity?) {
        this.activity = activity
    }

    /** The host's part: every registered callback hears each result of the activity. */
    fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        resultCallbacks.forEach { it(requestCode, resultCode, data) }
    }
}
