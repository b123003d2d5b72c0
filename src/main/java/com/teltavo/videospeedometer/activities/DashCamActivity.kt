/*
 * A full-screen dash-cam screen: it records video in timed segments, takes photos, and shows live
 * speed figures and a map that traces the route driven. When the user goes back, it offers to save
 * the trip. onCreate reads the stored settings, wires the buttons, asks for the map and observes
 * speed readings from SpeedViewModel. Each reading updates the text fields and, once the map
 * exists, the camera position and the route line. Segment recording runs on a CountDownTimer whose
 * finish calls rotateVideoSegment, sharing the `recording` flag and `timer` with the video button,
 * onPause and onResume. onResume creates the first timer, and onPause cancels it.
 */
package com.teltavo.videospeedometer.activities

import android.Manifest
import android.app.Dialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.support.annotation.IdRes
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.teltavo.videospeedometer.dialogs.TripSaveDialog
import com.teltavo.videospeedometer.data.TripRecord
import com.teltavo.videospeedometer.util.AppSettings
import com.teltavo.videospeedometer.util.EventLogger
import com.teltavo.videospeedometer.util.SettingsReader
import com.teltavo.videospeedometer.model.SpeedReading
import com.teltavo.videospeedometer.storage.MediaStorage
import com.teltavo.videospeedometer.viewmodel.SpeedViewModel
import com.teltavo.videospeedometer.viewmodel.TripsViewModel
import com.wonderkiln.camerakit.CameraKitEventCallback
import com.wonderkiln.camerakit.CameraKitImage
import com.wonderkiln.camerakit.CameraKitVideo
import com.wonderkiln.camerakit.CameraView

import java.util.ArrayList

import speedometerdashcam.speedlimitcarvideo.dashcamspeedometer.speedometerdashcam.R

/**
 * Implementing OnMapReadyCallback lets getMapAsync(this) in onCreate hand the map to onMapReady.
 */
class DashCamActivity : AppCompatActivity(), OnMapReadyCallback {

    /**
     * Holds views already found by id, so repeated findCachedView calls skip findViewById for as
     * long as the activity lives.
     */
    private val viewCache = hashMapOf<Int, View>()
    private var viewModel: SpeedViewModel? = null
    /**
     * The stored setting 0, 1 or 2 picks one of three layouts in onCreate; any other value leaves
     * no content view set.
     */
    private var layoutVariant: Int = 0
    /**
     * The length of one video segment in minutes; onCreate replaces it with the stored setting,
     * which defaults to 3.
     */
    private var segmentMinutes = 1
    /**
     * True while the user has recording switched on; rotateVideoSegment only starts a new capture
     * while it is set, and onPause clears it briefly.
     */
    private var recording = false
    /**
     * Tracks which of the map and the speedometer is showing; the location button swaps them.
     */
    private var mapVisible = false
    private var displayToggled = false
    /**
     * The class's simple name, passed as the label of the event logged in onCreate.
     */
    private val tag = this.javaClass.simpleName
    /**
     * Shared by the location permission request and the app settings screen, so
     * onRequestPermissionsResult matches results by this code.
     */
    private val permissionRequestCode = 111

    // Ends the current video segment and starts recording the next one
    private fun rotateVideoSegment() {
        // Cleared at every rotation, whether or not a new segment starts.
        timerTicked = false
        // With recording off, this method only resets the flag, and the stop button and onPause
        // rely on that to end a segment without starting another.
        if (recording) {
            (findCachedView(R.id.camera_view) as CameraView).stopVideo()
            // The old countdown is cancelled before a new one starts, so it cannot fire a second
            // rotation.
            timer.cancel()
            startTimer()
            // The trip id is read once here, so the saved clip goes to the trip folder as it stood
            // when the segment began.
            val tripId = viewModel?.tripId()
            (findCachedView(R.id.camera_view) as CameraView).captureVideo(object : CameraKitEventCallback<CameraKitVideo> {
                override fun callback(cameraKitVideo: CameraKitVideo) {
                    val videoFile = cameraKitVideo.videoFile
                    // The clip is saved into a dot-prefixed folder named after the trip id, the
                    // same folder the photo button uses.
                    MediaStorage.saveVideo(this@DashCamActivity, videoFile, ".Trip_" + tripId + "/")
                }
            })
        }
    }

    private fun openAppSettings() {
        // Opens this app's page in the system settings, so the user can grant a permission that
        // was denied.
        val appSettings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", packageName, null)
        appSettings.data = uri
        startActivityForResult(appSettings, permissionRequestCode)
    }

    private var mapFragment: SupportMapFragment? = null
    private var googleMap: GoogleMap? = null
    private var polyline: Polyline? = null
    private lateinit var routePoints: ArrayList<LatLng>
    private lateinit var timer: CountDownTimer
    private var timerTicked = false


    private fun startTimer() {
        // Example: with segmentMinutes 3 the countdown runs 3 × 60 × 1000 = 180000 ms and ticks
        // every 1000 ms; the product is computed as Int before toLong.
        timer = object : CountDownTimer((segmentMinutes * 60 * 1000).toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                timerTicked = true
            }

            // Besides ending naturally, onFinish is called directly by the stop button and
            // onPause; a direct call does not stop the running countdown.
            override fun onFinish() {
                rotateVideoSegment()
            }
        }.start()
    }

    /**
     * Runs once the map requested in onCreate is ready. Without the location permission it asks
     * for it, and the answer arrives in onRequestPermissionsResult; otherwise it turns on the
     * my-location layer at once.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                permissionRequestCode
            )
        } else {
            this.googleMap?.isMyLocationEnabled = true
        }
        // The built-in zoom, location, compass and toolbar controls are hidden, leaving a plain
        // map.
        this.googleMap?.mapType = GoogleMap.MAP_TYPE_NORMAL
        this.googleMap?.uiSettings?.isZoomControlsEnabled = false
        this.googleMap?.uiSettings?.isMyLocationButtonEnabled = false
        this.googleMap?.uiSettings?.isCompassEnabled = false
        this.googleMap?.uiSettings?.isMapToolbarEnabled = false
        var lastKnownLocation: Location? = null
        val criteria = Criteria()
        // Without location permission getLastKnownLocation can throw; the catch leaves
        // lastKnownLocation null and the camera where it is.
        try {
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // With an empty Criteria and enabledOnly false, any provider may be chosen, including
            // a disabled one whose last fix may be null.
            val provider = locationManager.getBestProvider(criteria, false)
            lastKnownLocation = locationManager.getLastKnownLocation(provider)
        } catch (ee: NullPointerException) {
            ee.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Only a known last fix moves the camera, centring it at zoom 15, the same zoom
        // updateLocation uses.
        lastKnownLocation?.let {
            this.googleMap?.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(
                        lastKnownLocation.latitude,
                        lastKnownLocation.longitude
                    ), 15f
                )
            )
        }
    }

    /**
     * A cache miss looks the view up and stores the result; if the id is not in the layout, the
     * lookup repeats on each call and gives null.
     */
    fun findCachedView(@IdRes id: Int): View? {
        return viewCache[id] ?: this.findViewById<View>(id).also { viewCache.put(id, it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        EventLogger.getInstance()?.logEvent(
            this,
            32,
            tag
        )
        // The segment length in minutes, defaulting to 3 when the setting is absent.
        segmentMinutes = SettingsReader.getInt(
            AppSettings.videoDurationKey(),
            3
        )
        layoutVariant = SettingsReader.getInt(AppSettings.dashLayoutKey(), 0)
        when (layoutVariant) {
            0 -> setContentView(R.layout.activity_dash_cam_1)
            1 -> setContentView(R.layout.activity_dash_cam_2)
            2 -> setContentView(R.layout.activity_dash_cam_3)
        }
        // "low", "medium" and "high" map to camera quality 0, 1 and 2; "low" is the default, and
        // any other string leaves the camera's own quality.
        when (SettingsReader.getString(AppSettings.videoQualityKey(), "low")) {
            "low" -> (findCachedView(R.id.camera_view) as CameraView)
                .setVideoQuality(0)
            "medium" -> (findCachedView(R.id.camera_view) as CameraView)
                .setVideoQuality(1)
            "high" -> (findCachedView(R.id.camera_view) as CameraView)
                .setVideoQuality(2)
        }
        (findCachedView(R.id.camera_view) as CameraView).setJpegQuality(100)
        (findCachedView(R.id.camera_view) as CameraView).setMethod(1)
        // The photo is saved to the trip folder using the trip id read when the capture callback
        // runs.
        findCachedView(R.id.ll_photo_btn)?.setOnClickListener {
            EventLogger.getInstance()?.logEvent(
                this,
                33,
                "capturePhotoClicked"
            )
            (findCachedView(R.id.camera_view) as CameraView)
                .captureImage(object : CameraKitEventCallback<CameraKitImage> {
                    override fun callback(cameraKitImage: CameraKitImage) {
                        val bitmap = cameraKitImage.bitmap
                        MediaStorage.saveImage(this@DashCamActivity, bitmap, ".Trip_" + viewModel?.tripId()+"/")
                    }

                })
        }
        findCachedView(R.id.ll_video_btn)?.setOnClickListener {
            EventLogger.getInstance()?.logEvent(
                this,
                34,
                "recordVideoClicked"
            )
            // The same button both starts and stops recording, and the icon colour shows which
            // state is active.
            if (recording) {
                //stop recording
                recording = false
                (findCachedView(R.id.iv_video_icon) as ImageView).setColorFilter(Color.parseColor(AppSettings.idleIconColor()))
                // With recording already false, this call only resets timerTicked; the countdown
                // keeps running, and its later natural finish does the same.
                timer.onFinish()
                (findCachedView(R.id.camera_view) as CameraView).stopVideo()
            } else {
                //start recording
                recording = true
                (findCachedView(R.id.iv_video_icon) as ImageView).setColorFilter(Color.parseColor(AppSettings.recordingIconColor()))
                // The countdown still running from onResume or an earlier recording is cancelled,
                // so it cannot end this segment early.
                timer.cancel()
                // A full-length segment starts at the moment recording is switched on.
                startTimer()
                (findCachedView(R.id.camera_view) as CameraView)
                    .captureVideo(object : CameraKitEventCallback<CameraKitVideo> {
                        override fun callback(cameraKitVideo: CameraKitVideo) {
                            val videoFile = cameraKitVideo.videoFile
                            MediaStorage.saveVideo(
                                this@DashCamActivity,
                                videoFile,
                                ".Trip_" + viewModel?.tripId()+"/"
                            )
                        }

                    })
            }

        }

        findCachedView(R.id.ll_location_btn)?.setOnClickListener {
            EventLogger.getInstance()?.logEvent(
                this,
                35,
                "toggleMapClicked"
            )
            // The map and the speedometer are never shown together; each press swaps them.
            if (mapVisible) {
                mapVisible = false
                findCachedView(R.id.map_view)?.visibility = View.GONE
                findCachedView(R.id.speedometer_view)?.visibility = View.VISIBLE
            } else {
                mapVisible = true
                findCachedView(R.id.map_view)?.visibility = View.VISIBLE
                findCachedView(R.id.speedometer_view)?.visibility = View.GONE
            }

        }
        findCachedView(R.id.ll_screen_btn)?.setOnClickListener {
            EventLogger.getInstance()?.logEvent(
                this,
                36,
                "toggleDisplayClicked"
            )
            // Each press shows or hides the fl_screen_layout overlay.
            if (displayToggled) {
                displayToggled = false
                findCachedView(R.id.fl_screen_layout)?.visibility = View.GONE
            } else {
                displayToggled = true
                findCachedView(R.id.fl_screen_layout)?.visibility = View.VISIBLE
            }
        }
        // The list must exist before the observer below is registered, since each reading with a
        // location appends to it through updateLocation.
        routePoints = ArrayList()

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        val existingFragment = supportFragmentManager
            .findFragmentById(R.id.map_fragment) as SupportMapFragment?
        mapFragment = existingFragment ?: SupportMapFragment.newInstance()
        // Until onMapReady runs, googleMap stays null and updateLocation drops every point.
        mapFragment?.getMapAsync(this)
        viewModel = SpeedViewModel(application)
        // This lifecycle-scoped instance replaces the one built on the line above, and it is the
        // one observed here and read in onBackPressed.
        viewModel = ViewModelProviders.of(this).get(SpeedViewModel::class.java)
        // Called for each new reading; a null reading shows the text "null" in the speed fields.
        viewModel?.speedData()?.observe(this, Observer<SpeedReading> {

            it?.location()?.let {
                updateLocation(it)
            }
            (findCachedView(R.id.tv_current_speed_dial) as TextView).text = (it?.currentSpeed()).toString()
            (findCachedView(R.id.tv_speed_unit_dial) as TextView).text = (it?.speedUnit()).toString()
            (findCachedView(R.id.tv_current_speed) as TextView).text =
                getString(R.string.currentspeed) + " " + (it?.currentSpeed()).toString()
            (findCachedView(R.id.tv_avg_speed) as TextView).text =
                getString(R.string.avgspeed) + " " + (it?.averageSpeed()).toString()
            (findCachedView(R.id.tv_speed_limit) as TextView).text =
                getString(R.string.speedlimit) + " " + it?.speedLimit().toString()
        })
    }

    /**
     * Does nothing unless both the map and the location exist. Otherwise it recentres the map at
     * zoom 15, appends the point to the route and redraws the route.
     */
    fun updateLocation(currentLocation: Location?) {
        if(googleMap!=null && currentLocation!=null) {
        googleMap?.moveCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder()
                    .target(
                        LatLng(
                            currentLocation.latitude,
                            currentLocation.longitude
                        )
                    ) // set the camera target
                    .zoom(15f) // set the camera zoom
                    .build()
            )
        )


        routePoints.add(LatLng(currentLocation.latitude,
            currentLocation.longitude))
        // The whole route is rebuilt from every stored point on each update, so the work grows
        // with the route's length.
        drawRoutePolyline()
        }
    }

    private var saveTripDialog: TripSaveDialog? = null

    /**
     * Gives outside code access to the dialog built in onBackPressed; it is null until back is
     * first pressed.
     */
    fun getSaveTripDialog(): TripSaveDialog? {
        return saveTripDialog
    }

    /**
     * Back does not leave the screen at once. It ends any clip, collects the trip figures into a
     * TripRecord and shows a dialog, and only the dialog's buttons finish the activity.
     */
    override fun onBackPressed() {
        if (recording) {
            (findCachedView(R.id.camera_view) as CameraView).stopVideo()
        }
        val distance = "" + viewModel?.distance() + viewModel?.unitSuffix()
        val time = "" + viewModel?.time()
        val date = "" + viewModel?.date()+viewModel?.dateSuffix()
        val storageSpace: String = MediaStorage.storageSpace()
        val totalStorage: String = MediaStorage.totalStorage()
        // The `!!` throws a NullPointerException if the view model or its used-storage value is
        // null.
        val availableStorage: String = MediaStorage.availableStorage(
            viewModel?.usedStorage()!!,
            totalStorage
        )
        // The trip is named "Trip_" plus its id, matching the media folder name without its
        // leading dot.
        val tripName: String = "Trip_" + viewModel?.tripId()

        val trip = TripRecord(
            tripName,
            viewModel?.tripDescription(),
            date,
            distance,
            time,
            viewModel?.usedStorage(),
            totalStorage,
            viewModel?.tripId(),
            storageSpace,
            availableStorage,
            viewModel?.startAddress(),
            viewModel?.endAddress(),
            viewModel?.maxSpeed(),
            viewModel?.averageSpeed()
        )
        saveTripDialog = object : TripSaveDialog(
            this, resources.getString(R.string.save_trip),
            resources.getString(R.string.want_to_save_trip),
            resources.getString(R.string.back),
            resources.getString(R.string.save),
            false
        ) {
            // Going back without saving returns to MainActivity. CLEAR_TOP removes any activities
            // above an existing MainActivity.
            override fun onBackClicked(dialog: Dialog?) {
                val mainIntent = Intent(this@DashCamActivity, MainActivity::class.java)
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                this@DashCamActivity.startActivity(mainIntent)
                this@DashCamActivity.finish()
                saveTripDialog?.dismiss()

            }

            // Saving inserts the collected record through a new TripsViewModel, then opens the
            // trip list.
            override fun onSaveClicked(dialog: Dialog?) {
                val tripsViewModel = TripsViewModel(application)
                tripsViewModel.insertTrip(trip)
                val tripsIntent = Intent(this@DashCamActivity, TripsActivity::class.java)
                this@DashCamActivity.startActivity(tripsIntent)
                this@DashCamActivity.finish()
                saveTripDialog?.dismiss()
            }

        }
        // The dialog is built before it is shown.
        saveTripDialog?.build()
        saveTripDialog?.show()
        if (!this@DashCamActivity.isFinishing)
            saveTripDialog?.show()
    }

    private fun drawRoutePolyline() {
        // clear removes everything drawn on the map, including the previous route line, before a
        // single new line is drawn.
        googleMap?.clear()
        val polyLineOptions = PolylineOptions()
            .width(5f)
            .color(Color.BLUE)
            .geodesic(true)
        for (l in routePoints) {
            polyLineOptions.add(l)
        }
        polyline = googleMap?.addPolyline(polyLineOptions)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only a denial of the first requested permission opens the settings page; a grant, or an
        // empty result from an interrupted request, does nothing.
        if (requestCode == permissionRequestCode && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            openAppSettings()
        }
    }

    /**
     * Ends any running clip and the countdown while keeping the user's recording choice, so
     * onResume can start a fresh segment.
     */
    override fun onPause() {
        (findCachedView(R.id.camera_view) as CameraView).stop()
        super.onPause()
        // Stop the camera before the timer so no segment keeps capturing against a paused view.
        // With `recording` off, onFinish starts no capture on the stopped camera.
        val wasRecording = recording
        if (recording) (findCachedView(R.id.camera_view) as CameraView).stopVideo()
        recording = false
        // Called while recording is false, this only resets timerTicked, with no new capture.
        timer.onFinish()
        // Restoring the flag tells onResume that recording should continue.
        recording = wasRecording
        // Cancelling stops the countdown from finishing while the activity is paused.
        timer.cancel()
    }

    /**
     * Restarts the camera, then either begins a new segment when recording was on or only starts
     * the countdown.
     */
    override fun onResume() {
        super.onResume()
        (findCachedView(R.id.camera_view) as CameraView).start()
        // `timer` is first assigned here, since onCreate never starts one. onPause and the
        // recording branches all call it, so it must exist by the time they run.
        if (recording) rotateVideoSegment() else startTimer()
    }
}
