/*
 * Drives whole app flows under Robolectric. Each test starts the list screen through AndroidHost,
 * or builds a component directly, and then reads or writes alarms through Repository. drainDiskIO
 * waits for writes queued on the disk IO executor. waitFor is used for answers from Room's
 * LiveData, and it also runs the main looper so those answers get delivered. The @After reset
 * closes the database and clears the shared singletons, so no test reuses the previous test's
 * database, WorkManager or broadcast manager instances.
 */
package com.dalnoza.remindmethere

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.work.WorkManager
import androidx.work.WorkStatus
import androidx.work.impl.WorkManagerImpl
import com.dalnoza.remindmethere.AndroidHost.DAY
import com.dalnoza.remindmethere.AndroidHost.alarm
import com.dalnoza.remindmethere.AndroidHost.drainDiskIO
import com.dalnoza.remindmethere.AndroidHost.waitFor
import com.dalnoza.remindmethere.db.entity.AlarmStatus
import com.dalnoza.remindmethere.db.entity.WarningMode
import com.dalnoza.remindmethere.repository.Repository
import com.dalnoza.remindmethere.service.ConfirmAlarmIntentService
import com.dalnoza.remindmethere.service.LocationUpdatesService
import com.dalnoza.remindmethere.ui.alarmlist.AlarmListActivity
import com.dalnoza.remindmethere.ui.newalarm.AddAlarmActivity
import com.dalnoza.remindmethere.viewmodel.AlarmListViewModel
import com.google.android.gms.location.places.ui.PlacePicker
import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import kotlin.concurrent.thread

/** One test for each thing the app does, through the app as Android starts it. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    // Read each time: the test object is made before Robolectric sets up the test's application.
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * The repository is taken once, but every call is handed the current app, because app must be
     * read late.
     */
    private val repository = Repository.repository

    /**
     * JUnit runs this after every test, including failing ones, so one test's singletons never
     * reach the next.
     */
    @After
    fun reset() = AndroidHost.reset()

    @Test
    fun startShowsTheEmptyViewThenTheStoredAlarms() {
        val list = AndroidHost.start().get()
        val recycler = list.findViewById<RecyclerView>(R.id.alert_recyclerView)
        val emptyView = list.findViewById<View>(R.id.emptyView)
        // Waits until the list screen has set a layout animation on the recycler. Only then is the
        // empty state checked: with no alarms stored, the empty view shows and the recycler is
        // gone.
        waitFor { recycler.layoutAnimation != null }
        assertEquals(View.VISIBLE, emptyView.visibility)
        assertEquals(View.GONE, recycler.visibility)
        // Starting the list screen also creates the notification channel.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(Utils.CHANNEL_ID))

        val end = System.currentTimeMillis() + DAY
        repository.insertAlarmIntoDb(app, alarm(1, end))
        // The new row reaches the screen only through Room's LiveData on the main looper, so the
        // test polls for it.
        waitFor { recycler.childCount == 1 }
        val row = recycler.getChildAt(0)
        assertEquals(View.GONE, emptyView.visibility)
        assertEquals("Casa", row.findViewById<EditText>(R.id.alarmTitle).text.toString())
        assertEquals("Padaria do bairro", row.findViewById<TextView>(R.id.local).text)
        // The expiration text is the end time in milliseconds, formatted by Utils.getDateTime.
        assertEquals(Utils.getDateTime(end), row.findViewById<TextView>(R.id.expiration).text)
        assertEquals("Comprar pão", row.findViewById<TextView>(R.id.reminder).text)
        // Status ATIVO is displayed as "Ativo".
        assertEquals("Ativo", row.findViewById<TextView>(R.id.alarmStatusText).text)
    }

    @Test
    fun addAlarmStoresTheFormAndTheListShowsIt() {
        // Granted up front, so no permission request interrupts the add flow.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val list = AndroidHost.start().get()
        list.findViewById<View>(R.id.fab).performClick()
        // The floating button opens the add screen for a result. Its intent is used to build this
        // add screen and, at the end, a second one.
        val addIntent = shadowOf(list).nextStartedActivityForResult.intent
        val add = Robolectric.buildActivity(AddAlarmActivity::class.java, addIntent).setup().get()
        val radiusTitle = add.findViewById<TextView>(R.id.radiusTitle)
        // The form opens with a 50 metre radius and an end date two days ahead.
        assertEquals("Raio: 50 metros", radiusTitle.text)
        assertEquals(Utils.getDateTime(System.currentTimeMillis() + 2 * DAY), add.findViewById<TextView>(R.id.dataFimTextView).text)

        add.findViewById<View>(R.id.placeCv).performClick()
        val pick = shadowOf(add).nextStartedActivityForResult
        assertEquals(PlacePicker.ACTION_PICK_PLACE, pick.intent.action)
        // The place picker reads these extras back. Both coordinates are present, so the place is
        // valid data, and an empty name is accepted.
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("name", "")
                .putExtra("address", "Rua A, 1").putExtra("latitude", -23.55).putExtra("longitude", -46.63))
        assertEquals("Rua A, 1", add.findViewById<TextView>(R.id.placeAddress).text.toString())

        add.findViewById<View>(R.id.datafim).performClick()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        assertTrue(dialog.isShowing)
        // The earliest date allowed is now or later. The 60 s margin covers the time between
        // opening the dialog and this check.
        assertTrue(dialog.datePicker.minDate > System.currentTimeMillis() - 60000)
        dialog.dismiss()

        val seekBar = add.findViewById<DiscreteSeekBar>(R.id.radius_seekbar)
        // Setting the progress updates the radius title at once, from 50 to 200 metres.
        seekBar.progress = 200
        assertEquals("Raio: 200 metros", radiusTitle.text)
        // The stop-tracking callback is called by hand, the way the end of a user's drag would,
        // before the form is confirmed.
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)

        add.findViewById<EditText>(R.id.lembrete_et).setText("Comprar pão")
        add.findViewById<EditText>(R.id.alarm_name_et).setText("Padaria")
        add.findViewById<View>(R.id.confirm_bt).performClick()
        // Confirming queues the insert on the disk IO executor. Draining it lets the synchronous
        // read below see the row.
        drainDiskIO()
        val stored = repository.fetchAllAlarmsFromDbSync(app).single()
        assertNotEquals(0, stored.uid)
        // The range of 200 comes from the seek bar. NOTIFICAR and ATIVO are what the form stores
        // when the user chooses no mode or status.
        assertEquals(listOf("Padaria", "Rua A, 1", "Comprar pão", 200, WarningMode.NOTIFICAR, AlarmStatus.ATIVO),
                listOf(stored.alarmName, stored.placeAddress, stored.reminderText, stored.range, stored.warningMode, stored.status))
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        assertTrue(add.isFinishing)

        val recycler = list.findViewById<RecyclerView>(R.id.alert_recyclerView)
        // The list screen, still alive behind the add screen, picks up the new alarm without
        // restarting.
        waitFor { recycler.childCount == 1 }

        // A second add screen, built from the same intent and left with Back, returns
        // RESULT_CANCELED.
        val back = Robolectric.buildActivity(AddAlarmActivity::class.java, addIntent).setup().get()
        back.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).resultCode)
        assertTrue(back.isFinishing)
    }

    @Test
    fun removeControlDeletesTheAlarm() {
        // Stored before the list starts, so the list's first answer already holds one row.
        repository.insertAlarmIntoDb(app, alarm(1))
        val list = AndroidHost.start().get()
        val recycler = list.findViewById<RecyclerView>(R.id.alert_recyclerView)
        waitFor { recycler.childCount == 1 }
        // The row's remove control queues the delete on the disk IO executor.
        recycler.getChildAt(0).findViewById<View>(R.id.removeAlert).performClick()
        drainDiskIO()
        assertEquals(0, repository.getAlarmCountFromDbSync(app))
        // The empty view comes back once the LiveData reports no rows.
        waitFor { list.findViewById<View>(R.id.emptyView).visibility == View.VISIBLE }
    }

    @Test
    fun locationsNotifyTheAlarmsInRangeWhileTheListIsStopped() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Three alarms, each with the default 100 m range. Alarm 1 sits exactly at the simulated
        // location. Alarm 2 is 0.05° of latitude south, about 5.5 km away. Alarm 3 expired a
        // second ago. Only alarm 1 should notify.
        val near = alarm(1)
        repository.insertAlarmIntoDb(app, near)
        repository.insertAlarmIntoDb(app, alarm(2, lat = -23.60))
        repository.insertAlarmIntoDb(app, alarm(3, end = System.currentTimeMillis() - 1000))
        drainDiskIO()
        val controller = AndroidHost.start()
        // After the bind, the service starts itself, so it outlives the unbind.
        assertEquals(LocationUpdatesService::class.java.name, shadowOf(app).allStartedServices[1].component!!.className)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = near.latitude; longitude = near.longitude }
        val locationManager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

        // While the list screen is resumed, a location in range gives no notification. waitFor {
        // true } just runs the looper once so the broadcast is delivered.
        locationManager.simulateLocation(location)
        waitFor { true }
        assertEquals(0, notifications.size())

        controller.pause().stop()
        // Each later location is stamped 60 s after the previous one, well past the service's 10 s
        // update interval.
        location.elapsedRealtimeNanos = 60_000_000_000L
        locationManager.simulateLocation(location)
        waitFor { notifications.size() == 1 }
        // The notification is found by tag, the alarm uid as text, and by the fixed id 666.
        assertNotNull(notifications.getNotification("1", 666))

        // Once the list screen is destroyed, its receiver is gone and notifies no more.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        controller.destroy()
        location.elapsedRealtimeNanos = 120_000_000_000L
        locationManager.simulateLocation(location)
        waitFor { true }
        assertEquals(0, notifications.size())
    }

    @Test
    fun notificationConfirmsItsOwnAlarm() {
        val first = alarm(1)
        val second = alarm(2)
        repository.insertAlarmIntoDb(app, first)
        repository.insertAlarmIntoDb(app, second)
        drainDiskIO()
        // Posts two notifications, with tags "1" and "2".
        Utils.sendNotification(app, first)
        Utils.sendNotification(app, second)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val notification = notifications.getNotification("1", 666)
        // Tapping the notification, swiping it away and pressing its first action all fire the
        // same PendingIntent.
        assertEquals(notification.contentIntent, notification.deleteIntent)
        assertEquals(notification.contentIntent, notification.actions[0].actionIntent)

        Robolectric.buildIntentService(ConfirmAlarmIntentService::class.java,
                shadowOf(notification.contentIntent).savedIntent).handleIntent()
        assertEquals(listOf(second), repository.fetchAllAlarmsFromDbSync(app))
        assertNull(notifications.getNotification("1", 666))
        assertNotNull(notifications.getNotification("2", 666))
    }

    @Test
    fun startSchedulesTheCleanupOnceAndItDeletesTheExpiredAlarms() {
        val valid = alarm(1)
        repository.insertAlarmIntoDb(app, valid)
        repository.insertAlarmIntoDb(app, alarm(2, end = System.currentTimeMillis() - 1000))
        // The list screen is started twice, yet exactly one job must be pending afterwards.
        // Scheduling the cleanup again adds no second job.
        AndroidHost.start()
        drainDiskIO()
        Robolectric.buildActivity(AlarmListActivity::class.java).setup()
        drainDiskIO()
        val jobs = app.getSystemService(JobScheduler::class.java)
        waitFor { jobs.allPendingJobs.size == 1 }
        var statuses = emptyList<WorkStatus>()
        // WorkManager's synchronous calls refuse to run on the main thread, so the lookup runs on
        // its own thread and the test joins it.
        thread { statuses = WorkManager.getInstance().synchronous().getStatusesByTagSync("removeExpiredAlerts") }.join()
        assertEquals(1, statuses.size)

        // Starts the cleanup worker at once through WorkManager's processor, without waiting for
        // the scheduled job to fire.
        WorkManagerImpl.getInstance().processor.startWork(statuses[0].id.toString())
        // Only the alarm that has not expired is left.
        waitFor { repository.getAlarmCountFromDbSync(app) == 1 }
        assertEquals(listOf(valid), repository.fetchAllAlarmsFromDbSync(app))
    }

    @Test
    fun repositoryAndViewModelReadAndWriteTheDatabase() {
        val viewModel = AlarmListViewModel(app)
        val first = alarm(1)
        repository.insertAlarmIntoDb(app, first)
        repository.insertAlarmIntoDb(app, alarm(2))
        val all = repository.fetchAllAlarmsFromDb(app)
        val one = repository.fetchAlarmFromDb(app, 1)
        val count = repository.getAlarmCountFromDb(app)
        // Room's LiveData runs its query only while observed, so empty observers are attached to
        // make the values arrive.
        all.observeForever {}
        one.observeForever {}
        count.observeForever {}
        waitFor { all.value?.size == 2 && count.value == 2 && one.value == first }
        // The database file is named "db".
        assertTrue(app.getDatabasePath("db").exists())

        first.status = AlarmStatus.PAUSADO
        first.warningMode = WarningMode.TOCAR_ALARME
        // The update goes through the view model's disk IO queue, hence the drain before reading
        // back.
        viewModel.updateAlarm(first)
        drainDiskIO()
        assertEquals(first, repository.fetchAlarmFromDbSync(app, 1))
        assertEquals(2, viewModel.fetchAllAlarmsFromDbSync().size)

        viewModel.removeAlarm(first)
        drainDiskIO()
        assertEquals(1, viewModel.getAlarmCountFromDbSync())
        // Deleting a stored row reports true.
        assertTrue(repository.deleteAlarmFromDbSync(app, alarm(2)))
        // Removing uid 3, which was never stored, raises no error, and the count stays at 0.
        viewModel.removeAlarmSync(alarm(3))
        assertEquals(0, repository.getAlarmCountFromDbSync(app))
        waitFor { count.value == 0 }
    }
}
