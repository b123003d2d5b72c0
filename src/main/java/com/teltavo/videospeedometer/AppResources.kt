package com.teltavo.videospeedometer

import speedometerdashcam.speedlimitcarvideo.dashcamspeedometer.speedometerdashcam.R

object AppResources {
    /** The views that DashCamActivity looks up, the same in each of its three layouts. */
    object ViewIds {
        val camera_view = R.id.camera_view
        val ll_photo_btn = R.id.ll_photo_btn
        val ll_video_btn = R.id.ll_video_btn
        val iv_video_icon = R.id.iv_video_icon
        val ll_location_btn = R.id.ll_location_btn
        val ll_screen_btn = R.id.ll_screen_btn
        val map_view = R.id.map_view
        val speedometer_view = R.id.speedometer_view
        val fl_screen_layout = R.id.fl_screen_layout
        val tv_current_speed_dial = R.id.tv_current_speed_dial
        val tv_speed_unit_dial = R.id.tv_speed_unit_dial
        val tv_current_speed = R.id.tv_current_speed
        val tv_avg_speed = R.id.tv_avg_speed
        val tv_speed_limit = R.id.tv_speed_limit
    }
}
