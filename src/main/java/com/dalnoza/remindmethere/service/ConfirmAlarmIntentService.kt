package com.dalnoza.remindmethere.service

import android.app.IntentService
import android.content.Intent
import android.support.v4.app.NotificationManagerCompat

import com.dalnoza.remindmethere.repository.Repository

/**
 * Intent service that will handle the removal of the alarm from the notification bar
 */
class ConfirmAlarmIntentService : IntentService("confirmAlarm") {

    override fun onHandleIntent(intent: Intent?) {
        // 1) Get the correct alarm
        // 2) Delete the alarm from the database
        // 3) Remove the notification for the alarm

        if(intent!!.hasExtra(NOTIFICATION_ALARM_UID)) {
            // Fetch the correct alarm
            val alarmId = intent.getIntExtra(NOTIFICATION_ALARM_UID, 0)
            val repository = Repository.repository
            // onHandleIntent runs on the IntentService worker thread, so the synchronous fetch and
            // delete do not block the main thread.
            val alarm = repository.fetchAlarmFromDbSync(applicationContext, alarmId)

            // Remove the alarm from the database
            val success = repository.deleteAlarmFromDbSync(applicationContext, alarm)

            // Cancel the notification
            if(success) {
                val notificationManager = NotificationManagerCompat.from(applicationContext)
                // The tag and id must match those the notification was posted with, or nothing is
                // cancelled.
                notificationManager.cancel(alarmId.toString(), 666)
            }
        }
    }

    companion object {
        const val NOTIFICATION_ALARM_UID = "ALARM_UID"
        const val ACTIVITY_STARTED_FROM_NOTIFICATION = "FROM_NOTIFICATION_BAR"
    }

}
