package com.dalnoza.remindmethere.repository

import android.arch.lifecycle.LiveData
import android.content.Context

import com.dalnoza.remindmethere.db.entity.Alarm

/**
 * Interface for the Repository
 */
interface IRepository {

    /**
     * Get the list of Alarms from the database
     */
    fun fetchAllAlarmsFromDb(context: Context) : LiveData<List<Alarm>>

    /**
     * Get the list of Alarms from the database
     */
    fun fetchAllAlarmsFromDbSync(context: Context) : List<Alarm>

    /**
     * Get the alarm from the database
     */
    fun fetchAlarmFromDb(context: Context, uid: Int) : LiveData<Alarm>

    /**
     * Get the alarm from the database
     */
    fun fetchAlarmFromDbSync(context: Context, uid: Int) : Alarm

    /**
     * Insert a new alarm into the database
     */
    fun insertAlarmIntoDb(context: Context, alarm: Alarm)

    /**
     * Update an alarm in the database
     */
    fun updateAlarmInDb(context: Context, alarm: Alarm)

    /**
     * Delete an alarm from the database
     */
    fun deleteAlarmFromDb(context: Context, alarm: Alarm)

    /**
     * Delete an alarm from the database
     */
    fun deleteAlarmFromDbSync(context: Context, alarm: Alarm) : Boolean

    /**
     * Get the number of alarms in the database
     */
    fun getAlarmCountFromDb(context: Context) : LiveData<Int>

    /**
     * Get the number of alarms in the database
     */
    fun getAlarmCountFromDbSync(context: Context) : Int
}
