/*
 * Holds the preference keys that the screens read, and the record icon colours for idle and
 * recording.
 */
package com.teltavo.videospeedometer.util

object AppSettings {
    fun videoDurationKey() = "video_duration"
    fun dashLayoutKey() = "dash_layout"
    fun videoQualityKey() = "video_quality"
    fun speedLimitKey() = "speed_limit"
    fun idleIconColor() = "#FFFFFF"
    fun recordingIconColor() = "#FF0000"
}
