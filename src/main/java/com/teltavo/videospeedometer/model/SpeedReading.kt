/*
 * Built by the speed model for each fix and read only through its accessor methods; the limit is
 * whatever the setting held when that fix arrived.
 */
package com.teltavo.videospeedometer.model

import android.location.Location

/** One GPS fix with the speeds, in km/h, worked out when it arrived. */
class SpeedReading(
    private val fix: Location,
    private val current: Int,
    private val unit: String,
    private val average: Int,
    private val limit: Int
) {
    fun location() = fix
    fun currentSpeed() = current
    fun speedUnit() = unit
    fun averageSpeed() = average
    fun speedLimit() = limit
}
