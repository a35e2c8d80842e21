/*
 * Holds one stored alarm: place, coordinates, radius in metres, end time in epoch milliseconds,
 * reminder text, and two enums kept as integers.
 */
package com.dalnoza.remindmethere.db.entity

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity(tableName = "alarm")
data class Alarm(@PrimaryKey(autoGenerate = false)
                 val uid: Int,
                 var alarmName: String,
                 var placeName: String,
                 var placeAddress: String,
                 var latitude: Double,
                 var longitude: Double,
                 var range: Int,
                 var endTimestamp: Long,
                 var reminderText: String,
                 var warningMode: WarningMode,
                 var status: AlarmStatus
)
