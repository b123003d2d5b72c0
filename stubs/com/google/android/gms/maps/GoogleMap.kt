// Stand-in for the Google Maps renderer and service: keeps the map's state, draws nothing.
package com.google.android.gms.maps

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.maps.model.*

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class CameraUpdate(val position: CameraPosition)

object CameraUpdateFactory {
    fun newCameraPosition(position: CameraPosition) = CameraUpdate(position)
    fun newLatLngZoom(target: LatLng, zoom: Float) = CameraUpdate(CameraPosition(target, zoom))
}

class UiSettings {
    var isZoomControlsEnabled = true
    var isMyLocationButtonEnabled = true
    var isCompassEnabled = true
    var isMapToolbarEnabled = true
}

class GoogleMap {
    var mapType = MAP_TYPE_NORMAL
    var isMyLocationEnabled = false
    val uiSettings = UiSettings()
    /**
     * Null here until moveCamera is called, while the Maps class always returns a position.
     */
    var cameraPosition: CameraPosition? = null
    val polylines = ArrayList<Polyline>()

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.position
    }

    fun addPolyline(options: PolylineOptions) = Polyline(options.points.toList()).also { polylines.add(it) }

    fun clear() = polylines.clear()

    companion object {
        const val MAP_TYPE_NORMAL = 1
    }
}

class SupportMapFragment : Fragment() {
    private val map = GoogleMap()

    /**
     * Returns a blank view where the real SupportMapFragment renders the map.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?) = View(inflater.context)

    fun getMapAsync(callback: OnMapReadyCallback) = callback.onMapReady(map)

    companion object {
        fun newInstance() = SupportMapFragment()
    }
}
