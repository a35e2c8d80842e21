/*
 * Provides date-text conversion, expiry and distance checks, and the alarm notification.
 * sendNotification builds the notification through createNotification and posts it on CHANNEL_ID,
 * so on API 26 and later createNotificationChannel must run first or nothing is shown.
 */
package com.dalnoza.remindmethere

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import com.dalnoza.remindmethere.db.entity.Alarm
import com.dalnoza.remindmethere.service.ConfirmAlarmIntentService
import java.text.DateFormat
import java.util.Date
import java.util.Locale

class Utils {
    companion object {
        /**
         * Once a channel exists, its sound and vibration stay fixed, so changing them here needs a
         * new id.
         */
        const val CHANNEL_ID = "alarmes"
        private const val CHANNEL_NAME = "alarmes_channel"
        private const val CHANNEL_DESCRIPTION = "notificação quando entrar na região de alarme"

        /**
         * Any exception is caught, and its text is returned instead of a date.
         */
        fun getDateTime(timestamp: Long): String? {
            return try {
                val date = Date(timestamp)
                DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(date)
            } catch (e: Exception) {
                e.toString()
            }
        }

        /**
         * Empty text gives 0, and text the short format can't read makes parse throw
         * ParseException. Output of getDateTime parses back to local midnight of that day.
         */
        fun convertDateStringToTime(date: String): Long {
            if (date.isEmpty()) return 0
            return DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).parse(date).time
        }

        /**
         * The check is inclusive, so an end equal to the current millisecond is still not expired.
         */
        fun isAlarmNotExpired(endTimestamp: Long): Boolean {
            return System.currentTimeMillis() <= endTimestamp
        }

        /**
         * distanceTo gives metres, so range is in metres: a user 150 m away with range 200 gets
         * true, as does one at exactly 200 m.
         */
        fun isUserWithinTargetDistance(userLocation: Location, alarm: Alarm): Boolean {
            val targetLocation = Location("target")
            targetLocation.latitude = alarm.latitude
            targetLocation.longitude = alarm.longitude

            return userLocation.distanceTo(targetLocation) <= alarm.range
        }

        fun sendNotification(context: Context, alarm: Alarm) {
            createNotification(context, alarm.uid, alarm.alarmName, alarm.reminderText, alarm.placeAddress)?.let {
                val notificationManager = NotificationManagerCompat.from(context)
                // The tag is the uid and the id is fixed, so each alarm has its own notification
                // and posting the same alarm again replaces it.
                notificationManager.notify(alarm.uid.toString(), 666, it)
            }
        }

        private fun createNotification(context: Context,
                                       alarmUid: Int,
                                       alarmName: String,
                                       alarmReminder: String,
                                       alarmAddress: String): Notification? {
            val launchAlarm = Intent(context, ConfirmAlarmIntentService::class.java)
            launchAlarm.putExtra(ConfirmAlarmIntentService.NOTIFICATION_ALARM_UID, alarmUid)
            launchAlarm.putExtra(ConfirmAlarmIntentService.ACTIVITY_STARTED_FROM_NOTIFICATION, true)
            // Tapping, the confirm action and dismissing all fire this same service intent. Its request
            // code is the uid, so each alarm's notification keeps its own extras.
            val launchAlarmPending = PendingIntent.getService(context, alarmUid, launchAlarm, PendingIntent.FLAG_UPDATE_CURRENT)

            val title = String.format("%s - %s", alarmName, alarmAddress)

            // Priority applies below API 26 and channel importance above it. With auto-cancel off,
            // a tap leaves the notification up. Only-alert-once keeps reposts of the same alarm
            // silent, and the vibration waits 1 s, then alternates 1 s on and 1 s off.
            return NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_place)
                    .setContentTitle(title)
                    .setContentText(alarmReminder)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(alarmReminder))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentIntent(launchAlarmPending)
                    .setAutoCancel(false)
                    .setOnlyAlertOnce(true)
                    .setVibrate(longArrayOf(1000,1000,1000,1000,1000))
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .addAction(R.drawable.ic_checked, context.resources.getString(R.string.bt_confirmar), launchAlarmPending)
                    .setDeleteIntent(launchAlarmPending)
                    .build()
        }

        fun createNotificationChannel(context: Context) {
            // Below API 26 there are no channels, so the builder's priority, sound and vibration
            // apply instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //API 26+
                val importance = NotificationManager.IMPORTANCE_HIGH
                val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance)
                channel.vibrationPattern = longArrayOf(1000, 1000, 1000, 1000, 1000)
                // USAGE_ALARM plays the sound as alarm audio rather than ordinary notification
                // audio.
                channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
                channel.description = CHANNEL_DESCRIPTION
                val notificationManager = context.getSystemService(NotificationManager::class.java)!!
                // Creating a channel that already exists doesn't reset its settings, so this can
                // run on every start.
                notificationManager.createNotificationChannel(channel)
            }
        }
    }
}
