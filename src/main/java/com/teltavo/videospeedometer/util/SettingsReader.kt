/*
 * Holds the default SharedPreferences once init has run; any read before that throws, because the
 * lateinit field is still unset.
 */
package com.teltavo.videospeedometer.util

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/** The app's default preferences; the Application calls init at start. */
object SettingsReader {
    private lateinit var preferences: SharedPreferences

    fun init(context: Context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
    }

    /**
     * Each call reads the preferences afresh, so a changed setting applies at the next read.
     */
    fun getInt(key: String, defaultValue: Int) = preferences.getInt(key, defaultValue)

    fun getString(key: String, defaultValue: String) = preferences.getString(key, defaultValue)
}
