/*
 * Forwards alarm list reads and changes to the shared repository, using the application as the
 * context. The Sync-named methods call the repository's Sync variants and return their plain
 * results. fetchAlarms returns LiveData that the list can observe.
 */
package com.dalnoza.remindmethere.viewmodel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import com.dalnoza.remindmethere.db.entity.Alarm
import com.dalnoza.remindmethere.repository.Repository

class AlarmListViewModel (application: Application) : AndroidViewModel(application){
    fun fetchAlarms() : LiveData<List<Alarm>> = Repository.repository.fetchAllAlarmsFromDb(getApplication())

    fun fetchAllAlarmsFromDbSync() : List<Alarm> = Repository.repository.fetchAllAlarmsFromDbSync(getApplication())

    fun removeAlarm(alarm: Alarm) {
        Repository.repository.deleteAlarmFromDb(getApplication(), alarm)
    }

    fun removeAlarmSync(alarm: Alarm) {
        Repository.repository.deleteAlarmFromDbSync(getApplication(), alarm)
    }

    fun updateAlarm(alarm: Alarm) {
        Repository.repository.updateAlarmInDb(getApplication(), alarm)
    }

    fun getAlarmCountFromDbSync() : Int = Repository.repository.getAlarmCountFromDbSync(getApplication())
}
