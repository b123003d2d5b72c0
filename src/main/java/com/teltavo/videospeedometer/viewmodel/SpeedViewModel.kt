/*
 * Gathers GPS fixes from construction until the model is cleared: each fix updates the distance,
 * the speed sum and the maximum, and is published as a SpeedReading through LiveData. The summary
 * methods derive distance, duration, addresses and folder size from that state when they are
 * called, and take the next trip id from the trips database.
 */
package com.teltavo.videospeedometer.viewmodel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import com.teltavo.videospeedometer.model.SpeedReading
import com.teltavo.videospeedometer.storage.MediaStorage
import com.teltavo.videospeedometer.util.AppSettings
import com.teltavo.videospeedometer.util.SettingsReader
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.roundToInt

class SpeedViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application
    /**
     * The trip's date comes from this creation time, not from the first fix.
     */
    private val started = System.currentTimeMillis()
    private val fixes = ArrayList<Location>()
    /**
     * Caches the geocoded text for each fix, so repeated address calls query the geocoder only
     * once.
     */
    private val addresses = HashMap<Location, String>()
    private var speedSum = 0
    private var maxSpeed = 0
    private var meters = 0f
    private val data = MutableLiveData<SpeedReading>()
    private val trips = TripsViewModel(application)
    private val locationManager = application.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listener = object : LocationListener {
        override fun onLocationChanged(fix: Location) {
            // The first fix adds no distance; each later one adds the straight-line distance from
            // the previous fix.
            fixes.lastOrNull()?.let { meters += it.distanceTo(fix) }
            fixes.add(fix)
            // Location speed is in metres per second: 20 m/s times 3.6 gives 72 km/h.
            val speed = (fix.speed * 3.6).roundToInt()
            speedSum += speed
            maxSpeed = maxOf(maxSpeed, speed)
            data.value = SpeedReading(fix, speed, "km/h", averageSpeed(), SettingsReader.getInt(AppSettings.speedLimitKey(), 80))
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    init {
        try {
            // Updates arrive on the calling thread's looper, the main one here, which is what
            // setting the LiveData value requires.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener)
        } catch (e: SecurityException) {
            // Without the location permission the trip gets no fixes.
        }
    }

    fun speedData(): LiveData<SpeedReading> = data

    /**
     * Reads the database on every call: an empty table gives 1, and a highest stored id of 5 gives
     * 6.
     */
    fun tripId() = trips.maxTripId() + 1

    fun maxSpeed() = maxSpeed

    fun averageSpeed() = if (fixes.isEmpty()) 0 else (speedSum.toDouble() / fixes.size).roundToInt()

    fun distance() = String.format(Locale.US, "%.2f", meters / 1000)

    fun unitSuffix() = " km"

    fun time(): String {
        // Uses the fix timestamps, not wall time: fixes 61,000 ms apart give 61 s, formatted as
        // 0:01:01.
        val seconds = if (fixes.isEmpty()) 0 else (fixes.last().time - fixes.first().time) / 1000
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    fun date(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(started)

    fun dateSuffix(): String = SimpleDateFormat(" HH:mm", Locale.US).format(started)

    /**
     * Sizes the folder named by tripId(), so it must run before this trip is stored, or it reads
     * the next id's folder.
     */
    fun usedStorage() = MediaStorage.size(
        MediaStorage.folder(app, ".Trip_" + tripId() + "/").walk().filter { it.isFile }.sumOf { it.length() }
    )

    fun startAddress() = address(fixes.firstOrNull())

    fun endAddress() = address(fixes.lastOrNull())

    fun tripDescription() = startAddress()?.let { it + " - " + endAddress() }

    /**
     * When the geocoder gives no result or throws IOException, falls back to "lat, lon" text.
     */
    private fun address(fix: Location?) = fix?.let {
        addresses.getOrPut(it) {
            try {
                Geocoder(app).getFromLocation(it.latitude, it.longitude, 1)?.firstOrNull()?.getAddressLine(0)
            } catch (e: IOException) {
                null
            } ?: "${it.latitude}, ${it.longitude}"
        }
    }

    override fun onCleared() = locationManager.removeUpdates(listener)
}
