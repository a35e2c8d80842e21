/*
 * Room generates the alarm table's reads and writes from these queries. Each read comes either as
 * LiveData that delivers again when the table changes, or as a Sync form that blocks the caller.
 */
package com.dalnoza.remindmethere.db.dao

import android.arch.lifecycle.LiveData
import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update
import com.dalnoza.remindmethere.db.entity.Alarm

@Dao
interface AlarmDao {
    @Query("SELECT * FROM alarm WHERE uid = :alarmUUID")
    fun getAlarm(alarmUUID: Int) : LiveData<Alarm>

    @Query("SELECT * FROM alarm WHERE uid = :alarmUUID")
    fun getAlarmSync(alarmUUID: Int) : Alarm

    @Query("SELECT * FROM alarm")
    fun getAllAlarms() : LiveData<List<Alarm>>

    @Query("SELECT * FROM alarm")
    fun getAllAlarmsSync() : List<Alarm>

    @Query("SELECT COUNT(uid) FROM alarm")
    fun getAlarmCount() : LiveData<Int>

    @Query("SELECT COUNT(uid) FROM alarm")
    fun getAlarmCountSync() : Int

    /**
     * A row with the same uid is replaced, so inserting an existing alarm overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAlarm(alarm : Alarm)

    /**
     * Rows are matched by uid, and an alarm with no stored row changes nothing.
     */
    @Update(onConflict = OnConflictStrategy.ABORT)
    fun updateAlarm(alarm: Alarm)

    @Delete
    fun deleteAlarm(alarm: Alarm)
}
