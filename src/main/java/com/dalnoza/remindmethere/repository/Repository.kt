package com.dalnoza.remindmethere.repository

import android.arch.lifecycle.LiveData
import android.content.Context

import com.dalnoza.remindmethere.AppExecutors
import com.dalnoza.remindmethere.db.AppDatabase
import com.dalnoza.remindmethere.db.entity.Alarm

/**
 * Singleton Repository class that is the access point to the view model to the data.
 */
class Repository private constructor(): IRepository {
    /**
     * Get the list of Alarms from the database
     */
    override fun fetchAllAlarmsFromDb(context: Context): LiveData<List<Alarm>> {
        // The application context is passed so the database instance never holds on to a caller's
        // activity or service.
        val database = AppDatabase.getAppDatabase(context.applicationContext)
        return database.alarmDao().getAllAlarms()
    }

    /**
     * Get the list of Alarms from the database
     */
    override fun fetchAllAlarmsFromDbSync(context: Context): List<Alarm> {
        // Runs the query on the calling thread and blocks it until the result is read.
        val database = AppDatabase.getAppDatabase(context.applicationContext)
        return database.alarmDao().getAllAlarmsSync()
    }

    /**
     * Get a specific alarm from the database
     */
    override fun fetchAlarmFromDb(context: Context, uid: Int): LiveData<Alarm> {
        val database = AppDatabase.getAppDatabase(context.applicationContext)
        return database.alarmDao().getAlarm(uid)
    }

    /**
     * Get a specific alarm from the database
     */
    override fun fetchAlarmFromDbSync(context: Context, uid: Int): Alarm {
        val database = AppDatabase.getAppDatabase(context.applicationContext)
        return database.alarmDao().getAlarmSync(uid)
    }

    /**
     * Insert a new alarm into the database
     */
    override fun insertAlarmIntoDb(context: Context, alarm: Alarm) {
        val database = AppDatabase.getAppDatabase(context.applicationContext)
        val executors = AppExecutors.getInstance()
        // The insert is queued on the disk IO executor, so this returns before the row is written
        // and reports no failure to the caller.
        executors.getDiskIO().execute {
            database.alarmDao().insertAlarm(alarm)
        }
    }

    /**
     * Update an existing alarm in the database
     */
    override fun updateAlarmInDb(context: Context, alarm: Alarm) {
        val database = AppDatabase.getAppDatabase(context.applicationContext)
        val executors = AppExecutors.getInstance()
        executors.getDiskIO().execute {
            database.alarmDao().updateAlarm(alarm)
        }
    }

    /**
     * Delete an alarm from the database
     */
    override fun deleteAlarmFromDb(context: Context, alarm: Alarm) {
        val database = AppDatabase.getAppDatabase(context.applicationContext)
        val executors = AppExecutors.getInstance()
        executors.getDiskIO().execute {
            database.alarmDao().deleteAlarm(alarm)
        }
    }

    /**
     * Delete an alarm from the database
     */
    override fun deleteAlarmFromDbSync(context: Context, alarm: Alarm): Boolean {
        val database = AppDatabase.getAppDatabase(context.applicationContext)
        // Deletes on the calling thread. True is returned whenever deleteAlarm returns; an
        // exception from it propagates instead of giving false.
        database.alarmDao().deleteAlarm(alarm)
        return true
    }

    /**
     * Get the number of alarms in the database
     */
    override fun getAlarmCountFromDb(context: Context): LiveData<Int> {
        val database = AppDatabase.getAppDatabase(context.applicationContext)
        return database.alarmDao().getAlarmCount()
    }

    /**
     * Get the number of alarms in the database
     */
    override fun getAlarmCountFromDbSync(context: Context): Int {
        val database = AppDatabase.getAppDatabase(context.applicationContext)
        return database.alarmDao().getAlarmCountSync()
    }

    companion object {

        /**
         * Null until the first read of repository, then set once and reused afterwards.
         */
        private var sInstance: Repository? = null

        val repository: Repository
            /**
             * Synchronized so concurrent first calls create only one Repository.
             */
            @Synchronized get() {
                if (sInstance == null) {
                    sInstance = Repository()
                }
                return sInstance!!
            }
    }

}
