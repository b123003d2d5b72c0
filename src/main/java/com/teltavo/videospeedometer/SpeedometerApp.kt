/*
 * Prepares the shared preferences reader when the process starts, before any activity can read
 * settings.
 */
package com.teltavo.videospeedometer

import android.app.Application
import com.teltavo.videospeedometer.util.SettingsReader

class SpeedometerApp : Application() {
    override fun onCreate() {
        super.onCreate()
        SettingsReader.init(this)
    }
}
