/*
 * One row of the trips table; the field order matches the table's columns, which the insert and
 * the read rely on by position.
 */
package com.teltavo.videospeedometer.data

data class TripRecord(
    val name: String,
    val description: String?,
    val date: String,
    val distance: String,
    val time: String,
    val usedStorage: String?,
    val totalStorage: String,
    val id: Int?,
    val storageSpace: String,
    val availableStorage: String,
    val startAddress: String?,
    val endAddress: String?,
    val maxSpeed: Int?,
    val averageSpeed: Int?
)
