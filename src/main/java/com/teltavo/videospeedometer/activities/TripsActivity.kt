/*
 * Reads every stored trip in id order and shows each one as a three-line text row in a plain list.
 */
package com.teltavo.videospeedometer.activities

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ArrayAdapter
import android.widget.ListView
import com.teltavo.videospeedometer.viewmodel.TripsViewModel
import speedometerdashcam.speedlimitcarvideo.dashcamspeedometer.speedometerdashcam.R

/** Lists the saved trips. */
class TripsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trips)
        // The query runs once in onCreate, so trips saved later appear only when this screen is
        // created again.
        val trips = ViewModelProviders.of(this).get(TripsViewModel::class.java).trips().map {
            "${it.name}  ${it.date}\n${it.distance}  ${it.time}  max ${it.maxSpeed} km/h\n${it.description}"
        }
        findViewById<ListView>(R.id.trips_list).adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, trips)
    }
}
