// Stand-in for the Google Maps model classes that the app builds.
package com.google.android.gms.maps.model

data class LatLng(val latitude: Double, val longitude: Double)

data class CameraPosition(val target: LatLng?, val zoom: Float) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0f
        fun target(target: LatLng) = apply { this.target = target }
        fun zoom(zoom: Float) = apply { this.zoom = zoom }
        fun build() = CameraPosition(target, zoom)
    }
}

class Polyline(val points: List<LatLng>)

class PolylineOptions {
    val points = ArrayList<LatLng>()
    /**
     * These ignore their argument here, while the Maps PolylineOptions stores width, colour and
     * geodesic.
     */
    fun width(width: Float) = this
    fun color(color: Int) = this
    fun geodesic(geodesic: Boolean) = this
    fun add(point: LatLng) = apply { points.add(point) }
}
