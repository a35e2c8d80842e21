/*
 * Keeps the add-alarm form as LiveData fields that the screen fills in, then turns them into an
 * Alarm and passes it to the repository. The init block presets the end date and a radius of 50,
 * so a place is the only value that must be set before buildNewAlarm is called.
 */
package com.dalnoza.remindmethere.viewmodel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData
import com.google.android.gms.location.places.Place
import com.dalnoza.remindmethere.Utils
import com.dalnoza.remindmethere.db.entity.Alarm
import com.dalnoza.remindmethere.db.entity.AlarmStatus
import com.dalnoza.remindmethere.db.entity.WarningMode
import com.dalnoza.remindmethere.repository.Repository
import java.util.Random

class AddAlarmViewModel(application : Application) : AndroidViewModel(application) {

    var lembreteText = MutableLiveData<String>()
    var alarmNameText = MutableLiveData<String>()
    var endDateText = MutableLiveData<String>()
    var radiusValue = MutableLiveData<Int>()

    var place = MutableLiveData<Place>()

    init {
        // Default end date is two days from now
        endDateText.value = Utils.getDateTime(System.currentTimeMillis() + 172800000)
        radiusValue.value = 50
    }

    /**
     * Throws NullPointerException if no place or radius is set. The end-date string is parsed back
     * into a timestamp, and each new alarm starts with NOTIFICAR and ATIVO.
     */
    fun buildNewAlarm() : Alarm = Alarm(
            generateUniqueId(),
            alarmNameText.value.toString(),
            place.value!!.name.toString(),
            place.value!!.address.toString(),
            place.value!!.latLng.latitude,
            place.value!!.latLng.longitude,
            radiusValue.value!!,
            Utils.convertDateStringToTime(endDateText.value.toString()),
            lembreteText.value.toString(),
            WarningMode.NOTIFICAR,
            AlarmStatus.ATIVO)

    fun addNewAlarm(newAlarm : Alarm) {
        Repository.repository.insertAlarmIntoDb(getApplication(), newAlarm)
    }

    /**
     * Seeds a fresh Random with the current time and takes its first value, which falls between 1
     * and 10,000,000.
     */
    private fun generateUniqueId() : Int = Random(System.currentTimeMillis()).nextInt(10000000) + 1

}
