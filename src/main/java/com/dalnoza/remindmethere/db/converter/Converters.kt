/*
 * Lets Room store the two enums as integer columns, writing each one's code and reading it back by
 * position.
 */
package com.dalnoza.remindmethere.db.converter

import android.arch.persistence.room.TypeConverter
import com.dalnoza.remindmethere.db.entity.AlarmStatus
import com.dalnoza.remindmethere.db.entity.WarningMode

class Converters {

    @TypeConverter
    fun toAlarmStatus(status: Int): AlarmStatus {
        // This indexes by declaration position, so a read matches a write only while each code
        // equals its position. An out-of-range value throws.
        return AlarmStatus.values()[status]
    }

    @TypeConverter
    fun fromAlarmStatus(alarmStatus: AlarmStatus): Int {
        return alarmStatus.status
    }

    @TypeConverter
    fun toWarningMode(mode: Int): WarningMode {
        return WarningMode.values()[mode]
    }

    @TypeConverter
    fun fromWarningMode(warningMode: WarningMode): Int {
        return warningMode.type
    }
}
