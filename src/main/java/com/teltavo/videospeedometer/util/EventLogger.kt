/*
 * Writes each event to logcat under the EventLogger tag as the caller's class name, id and name.
 */
package com.teltavo.videospeedometer.util

import android.content.Context
import android.util.Log

object EventLogger {
    fun getInstance() = this

    fun logEvent(context: Context, id: Int, name: String) {
        Log.i("EventLogger", "${context.javaClass.simpleName} event $id: $name")
    }
}
