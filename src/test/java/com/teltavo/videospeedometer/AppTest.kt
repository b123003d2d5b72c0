/*
 * Robolectric tests that drive the app through its screens on a simulated device. Permissions are
 * granted through the shadow application, GPS fixes are injected through the shadow
 * LocationManager, and timers advance by idling the main looper. Each test acts through view
 * clicks or the back key, then checks views, the map, files in the first trip's folder, the trips
 * database or lines logged under the EventLogger tag. A fresh database gives trip id 1, hence
 * .Trip_1.
 */
package com.teltavo.videospeedometer

import android.Manifest.permission.*
import android.arch.lifecycle.ViewModelProvider
import android.graphics.*
import android.location.*
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.*
import com.google.android.gms.maps.*
import com.google.android.gms.maps.model.LatLng
import com.teltavo.videospeedometer.activities.*
import com.teltavo.videospeedometer.data.TripRecord
import com.teltavo.videospeedometer.storage.MediaStorage
import com.teltavo.videospeedometer.util.AppSettings
import com.teltavo.videospeedometer.viewmodel.*
import com.wonderkiln.camerakit.CameraView
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import speedometerdashcam.speedlimitcarvideo.dashcamspeedometer.speedometerdashcam.R
import java.io.File
import java.time.Duration

// `mvn -B test -Dtest='AppTest#start*'` starts the app: MainActivity, then Start.
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))
    private val trip1 = File(app.getExternalFilesDir(null), ".Trip_1")

    // The lifecycle library keeps the first test's application in a static factory.
    @Before
    fun forgetEarlierApplication() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").run {
        // Clears the private static field by reflection, so the next AndroidViewModel lookup
        // builds a factory for this test's application.
        isAccessible = true
        set(null, null)
    }

    /**
     * Permission is granted before setup runs create, start and resume, so it already holds at the
     * screen's first lifecycle call.
     */
    private fun start(locationGranted: Boolean = true): DashCamActivity {
        if (locationGranted) shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        return Robolectric.buildActivity(DashCamActivity::class.java).setup().get()
    }

    private fun DashCamActivity.tap(id: Int) = findCachedView(id)!!.performClick()
    private fun DashCamActivity.visible(id: Int) = findCachedView(id)!!.visibility == View.VISIBLE
    /**
     * Works only because getMapAsync here calls back before it returns; a later callback would
     * leave map null and fail the !!.
     */
    private fun DashCamActivity.map(): GoogleMap {
        var map: GoogleMap? = null
        (supportFragmentManager.findFragmentById(R.id.map_fragment) as SupportMapFragment).getMapAsync { map = it }
        return map!!
    }

    /**
     * Time is in milliseconds and speed in metres per second; every fix shares longitude 4.0.
     */
    private fun fix(lat: Double, speed: Float, time: Long) = Location("gps").apply {
        latitude = lat; longitude = 4.0; this.speed = speed; this.time = time; elapsedRealtimeNanos = time * 1_000_000
    }

    /**
     * Two fixes 61 s apart and 0.001 degrees of latitude apart, about 111 m, at 10 and 20 m/s,
     * which is 36 and 72 km/h; idling after each fix runs whatever it posted to the main looper.
     */
    private fun drive() = listOf(fix(52.0, 10f, 0), fix(52.001, 20f, 61_000)).forEach {
        locations.simulateLocation(it)
        idle(Duration.ZERO)
    }

    private fun idle(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)
    /**
     * list gives null while the folder does not exist, and that counts as zero.
     */
    private fun files(suffix: String) = trip1.list().orEmpty().count { it.endsWith(suffix) }
    /**
     * EventLogger ends each message with the event name.
     */
    private fun logged(event: String) = ShadowLog.getLogsForTag("EventLogger").any { it.msg.endsWith(event) }

    /**
     * Expects the back key to open an AlertDialog, presses one of its buttons, then idles so the
     * click's effects run.
     */
    private fun DashCamActivity.leave(button: Int) {
        onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle(Duration.ZERO)
    }

    @Test
    fun startAsksForMissingPermissionsThenOpensDashCam() {
        // With camera already granted, the request holds only audio and location, in array order;
        // answering with audio denied still opens the dash-cam screen.
        val main = Robolectric.setupActivity(MainActivity::class.java)
        shadowOf(app).grantPermissions(CAMERA)
        main.findViewById<View>(R.id.start_btn).performClick()
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(RECORD_AUDIO, ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1, 0))
        assertEquals(DashCamActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun settingsPickLayoutAndQualityAndTheCameraRunsOnlyWhileResumed() {
        // commit writes synchronously, before the activity is built. Layout 2 is expected to give
        // a vertical LinearLayout parent, and quality "high" the value 2; after pause no capture
        // happens, so the photo tap saves no file.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putInt(AppSettings.dashLayoutKey(), 2).putString(AppSettings.videoQualityKey(), "high").commit()
        val controller = Robolectric.buildActivity(DashCamActivity::class.java).setup().pause()
        val camera = controller.get().findCachedView(R.id.camera_view) as CameraView
        assertEquals(listOf(LinearLayout.VERTICAL, 2), listOf((camera.parent as LinearLayout).orientation, camera.quality))
        controller.get().tap(R.id.ll_photo_btn)
        assertEquals(0, files(".jpg"))
    }

    @Test
    fun photoLandsInTheTripFolderWithDefaultLayoutAndQuality() {
        val activity = start()
        val camera = activity.findCachedView(R.id.camera_view) as CameraView
        // Without saved settings the camera sits in a FrameLayout at quality 0.
        assertTrue(camera.parent is FrameLayout && camera.quality == 0)
        activity.tap(R.id.ll_photo_btn)
        assertEquals(1, files(".jpg"))
        assertTrue(logged("capturePhotoClicked"))
    }

    @Test
    fun recordingSavesASegmentEverySegmentLengthFromTheTapAndOnPauseAndStop() {
        val controller = Robolectric.buildActivity(DashCamActivity::class.java).setup()
        val activity = controller.get()
        val icon = activity.findCachedView(R.id.iv_video_icon) as ImageView
        // Idling a minute before the tap shows that the segment timer counts from the tap: 179 s
        // later there is still no file, at 180 s the first segment is saved, pause saves the
        // second and the stop tap the third, while the icon is red during recording and white
        // after.
        idle(Duration.ofMinutes(1))
        activity.tap(R.id.ll_video_btn)
        assertEquals(PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP), icon.colorFilter)
        idle(Duration.ofSeconds(179))
        assertEquals(0, files(".mp4"))
        idle(Duration.ofSeconds(1))
        assertEquals(1, files(".mp4"))
        controller.pause()
        assertEquals(2, files(".mp4"))
        controller.resume()
        activity.tap(R.id.ll_video_btn)
        assertEquals(3, files(".mp4"))
        assertEquals(PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP), icon.colorFilter)
    }

    @Test
    fun locationButtonSwapsMapAndSpeedometer() {
        val activity = start()
        for (map in listOf(true, false)) {
            // The first tap shows the map and hides the speedometer; the second tap reverses that.
            activity.tap(R.id.ll_location_btn)
            assertEquals(listOf(map, !map), listOf(activity.visible(R.id.map_view), activity.visible(R.id.speedometer_view)))
        }
    }

    @Test
    fun screenButtonShowsAndHidesTheCover() {
        val activity = start()
        for (covered in listOf(true, false)) {
            // Taps alternately show and hide the cover.
            activity.tap(R.id.ll_screen_btn)
            assertEquals(covered, activity.visible(R.id.fl_screen_layout))
        }
    }

    @Test
    fun gpsFixesSetTheSpeedsAndTheRoute() {
        val activity = start()
        drive()
        // The last fix gives 72 km/h, the mean of 36 and 72 gives 54, and with no setting stored
        // the limit is the default 80.
        assertEquals(
            listOf("72", "km/h", "Speed 72", "Average 54", "Limit 80"),
            listOf(R.id.tv_current_speed_dial, R.id.tv_speed_unit_dial, R.id.tv_current_speed, R.id.tv_avg_speed, R.id.tv_speed_limit).map { (activity.findCachedView(it) as TextView).text.toString() }
        )
        val map = activity.map()
        // The camera follows the last fix, and a single polyline holds both fixes in order.
        assertEquals(LatLng(52.001, 4.0), map.cameraPosition!!.target)
        assertEquals(listOf(LatLng(52.0, 4.0), LatLng(52.001, 4.0)), map.polylines.single().points)
    }

    @Test
    fun mapStartsAtTheLastFixWithMyLocation() {
        // The last known GPS fix sets the first camera target; the test expects the compass turned
        // off.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(51.0, 0f, 0))
        val map = start().map()
        assertTrue(map.mapType == GoogleMap.MAP_TYPE_NORMAL && map.isMyLocationEnabled && !map.uiSettings.isCompassEnabled)
        assertEquals(LatLng(51.0, 4.0), map.cameraPosition!!.target)
    }

    @Test
    fun mapWithoutLocationPermissionAsksAndADenialOpensSettings() {
        val activity = start(locationGranted = false)
        // Without fine location the map leaves my-location off and only that permission is
        // requested; a denial (-1) opens this app's details settings page.
        assertFalse(activity.map().isMyLocationEnabled)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun backThenSaveStoresTheTripAndListsIt() {
        val activity = start()
        drive()
        activity.tap(R.id.ll_photo_btn)
        // Save stores Trip_1: 111 m gives "0.11 km", 61,000 ms gives "0:01:01", the top and mean
        // speeds are 72 and 54, and the addresses fall back to coordinates because the geocoder
        // yields none here. Used storage equals the size of the folder's files, here the one
        // photo, and the trips screen is built from the intent the activity started.
        activity.leave(AlertDialog.BUTTON_POSITIVE)
        val trip = TripsViewModel(app).trips().single()
        assertEquals(
            listOf("Trip_1", 1, "0.11 km", "0:01:01", 72, 54, "52.0, 4.0", "52.001, 4.0"),
            listOf(trip.name, trip.id, trip.distance, trip.time, trip.maxSpeed, trip.averageSpeed, trip.startAddress, trip.endAddress)
        )
        assertEquals(MediaStorage.size(trip1.listFiles()!!.sumOf { it.length() }), trip.usedStorage)
        val trips = Robolectric.buildActivity(TripsActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertTrue(trips.findViewById<ListView>(R.id.trips_list).adapter.getItem(0).toString().startsWith("Trip_1"))
    }

    @Test
    fun backThenBackReturnsToMainAndStoresNothing() {
        val activity = start()
        // Back on the dialog returns to MainActivity and leaves the trips table empty.
        activity.leave(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(0, TripsViewModel(app).trips().size)
    }

    @Test
    fun nextTripIdFollowsTheHighestStoredId() {
        val model = SpeedViewModel(app)
        // tripId reads the table on every call, so an insert made after construction still moves
        // it to 6.
        assertEquals(1, model.tripId())
        TripsViewModel(app).insertTrip(TripRecord("Trip_5", null, "", "", "", null, "", 5, "", "", null, null, null, null))
        assertEquals(6, model.tripId())
    }

    @Test
    fun availableStorageIsTotalLessUsed() {
        // 786,432 bytes is 0.75 MB, so the total formats as "9.75 MB", and 9.75 less 2.50 gives
        // "7.25 MB".
        assertEquals("7.25 MB", MediaStorage.availableStorage("2.50 MB", MediaStorage.size(9L * 1024 * 1024 + 786432)))
    }
}
