/*
 * Start screen: tapping the start button checks camera, audio and fine-location permissions, asks
 * only for those not yet held, and opens the dash-cam screen either straight away or once the
 * request returns.
 */
package com.teltavo.videospeedometer.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import speedometerdashcam.speedlimitcarvideo.dashcamspeedometer.speedometerdashcam.R

class MainActivity : AppCompatActivity() {
    private val permissionRequestCode = 100
    private val permissions = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.ACCESS_FINE_LOCATION
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<android.view.View>(R.id.start_btn).setOnClickListener {
            // Filtering keeps the array's order, so with camera already granted the request lists
            // audio, then location.
            val missing = permissions.filter {
                ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
            }
            if (missing.isEmpty()) openDashCam()
            else ActivityCompat.requestPermissions(this, missing.toTypedArray(), permissionRequestCode)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Opens the dash-cam screen whatever the grant results hold, so a denied permission does
        // not stop it.
        if (requestCode == permissionRequestCode) openDashCam()
    }

    private fun openDashCam() = startActivity(Intent(this, DashCamActivity::class.java))
}
