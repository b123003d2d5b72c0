/*
 * Owns the trips SQLite database: the helper creates the table on first open, insertTrip writes
 * one row by position, and trips reads all rows back into records in id order.
 */
package com.teltavo.videospeedometer.viewmodel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.teltavo.videospeedometer.data.TripRecord

class TripsViewModel(application: Application) : AndroidViewModel(application) {
    private val database = object : SQLiteOpenHelper(application, "trips.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) = db.execSQL(
            "CREATE TABLE trips (name TEXT, description TEXT, date TEXT, distance TEXT, time TEXT, " +
                "used_storage TEXT, total_storage TEXT, id INTEGER PRIMARY KEY, storage_space TEXT, " +
                "available_storage TEXT, start_address TEXT, end_address TEXT, max_speed INTEGER, average_speed INTEGER)"
        )

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    /**
     * Values bind in constructor order, which must match the column order of CREATE TABLE; an id
     * already stored makes the insert throw, and a null id lets SQLite assign one.
     */
    fun insertTrip(trip: TripRecord) = with(trip) {
        database.writableDatabase.execSQL(
            "INSERT INTO trips VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            arrayOf(name, description, date, distance, time, usedStorage, totalStorage, id, storageSpace,
                availableStorage, startAddress, endAddress, maxSpeed, averageSpeed)
        )
    }

    fun trips() = database.readableDatabase.rawQuery("SELECT * FROM trips ORDER BY id", null).use { c ->
        generateSequence {
            if (!c.moveToNext()) null else TripRecord(
                c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5),
                c.getString(6), c.getInt(7), c.getString(8), c.getString(9), c.getString(10), c.getString(11),
                c.getInt(12), c.getInt(13)
            )
        }.toList()
    }

    /**
     * MAX over an empty table is NULL, which is read here as 0, so the first trip id is 1.
     */
    fun maxTripId() = database.readableDatabase.rawQuery("SELECT MAX(id) FROM trips", null).use {
        it.moveToFirst()
        it.getInt(0)
    }
}
