/*
 * Checks one rule at a time, mostly by building a screen, adapter or helper directly and calling
 * it. The permission tests start the list screen through AndroidHost and then answer its
 * permission request by hand, following the request codes it gave. Toasts, drawables, requested
 * permissions, started activities and started services are read back through Robolectric's
 * shadows. AndroidHost.reset after each test clears the singletons that the started screen leaves
 * behind.
 */
package com.dalnoza.remindmethere

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.location.Location
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.dalnoza.remindmethere.AndroidHost.alarm
import com.dalnoza.remindmethere.db.converter.Converters
import com.dalnoza.remindmethere.db.entity.Alarm
import com.dalnoza.remindmethere.db.entity.AlarmStatus
import com.dalnoza.remindmethere.db.entity.WarningMode
import com.dalnoza.remindmethere.service.LocationUpdatesService
import com.dalnoza.remindmethere.ui.alarmlist.AlarmsAdapter
import com.dalnoza.remindmethere.ui.newalarm.AddAlarmActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import kotlin.math.ceil

/** The rules that the app's features rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * The one permission that the list screen asks for before location updates.
     */
    private val location = Manifest.permission.ACCESS_FINE_LOCATION

    @After
    fun reset() = AndroidHost.reset()

    @Test
    fun confirmNamesTheFirstMissingFieldInOrderAndStaysOpen() {
        // Built without an intent, and before any field is filled in.
        val add = Robolectric.buildActivity(AddAlarmActivity::class.java).setup().get()
        val confirm = add.findViewById<View>(R.id.confirm_bt)
        // Each click reports only the first missing field, in the order place, reminder, name.
        // Filling one field moves the message on to the next.
        confirm.performClick()
        assertEquals("Você deve escolher um lugar para ser avisado", ShadowToast.getTextOfLatestToast())
        add.findViewById<TextView>(R.id.placeAddress).text = "Rua A, 1"
        confirm.performClick()
        assertEquals("Você deve salvar um aviso", ShadowToast.getTextOfLatestToast())
        add.findViewById<EditText>(R.id.lembrete_et).setText("Comprar pão")
        confirm.performClick()
        assertEquals("Você deve dar um nome para este alarme", ShadowToast.getTextOfLatestToast())
        // A rejected confirm leaves the screen open.
        assertFalse(add.isFinishing)
    }

    @Test
    fun rowsCutTextsPastThirtyCharactersAndShowTheWarningModeIcon() {
        val adapter = AlarmsAdapter(app)
        // A place name of exactly 30 characters stays whole. A reminder of 31 becomes its first 30
        // characters plus "...".
        val vibrate = alarm(1).apply { placeName = "a".repeat(30); reminderText = "b".repeat(31); warningMode = WarningMode.TOCAR_ALARME }
        adapter.setNewAlarmList(listOf(vibrate, alarm(2)), object : AlarmsAdapter.OnRemoveAlarmClick {
            override fun onRemove(alarm: Alarm) {}
        })
        // Holders are created on a plain FrameLayout parent and bound by hand, with no
        // RecyclerView involved.
        val rows = (0..1).map { position ->
            adapter.onCreateViewHolder(FrameLayout(app), 0).also { adapter.onBindViewHolder(it, position) }
        }
        assertEquals("a".repeat(30), rows[0].local!!.text.toString())
        assertEquals("b".repeat(30) + "...", rows[0].reminder!!.text.toString())
        // TOCAR_ALARME shows the vibration icon, while the default NOTIFICAR shows the
        // active-notification icon.
        assertEquals(R.drawable.ic_vibration, shadowOf(rows[0].priorityIcon.drawable).createdFromResId)
        assertEquals(R.drawable.ic_notifications_active, shadowOf(rows[1].priorityIcon.drawable).createdFromResId)
    }

    @Test
    fun rangeIsInMetresAroundThePlace() {
        val place = alarm(1)
        // 0.0008° of latitude is about 89 m. With a range equal to the distance rounded up, the
        // user is within range; with the distance rounded down, for example 88 m against 88.9, the
        // user is not.
        val user = Location("gps").apply { latitude = place.latitude + 0.0008; longitude = place.longitude }
        val target = Location("target").apply { latitude = place.latitude; longitude = place.longitude }
        val metres = user.distanceTo(target)
        place.range = ceil(metres).toInt()
        assertTrue(Utils.isUserWithinTargetDistance(user, place))
        place.range = metres.toInt()
        assertFalse(Utils.isUserWithinTargetDistance(user, place))
    }

    @Test
    fun expiryAndEndDatesFollowTheirRules() {
        val now = System.currentTimeMillis()
        // An end time a minute ahead is valid, and one just 1 ms in the past has expired.
        assertTrue(Utils.isAlarmNotExpired(now + 60000))
        assertFalse(Utils.isAlarmNotExpired(now - 1))

        // A time five hours after local midnight formats to its day and parses back to that
        // midnight, so the date text carries no time of day.
        val day = Calendar.getInstance().apply { set(2030, Calendar.JANUARY, 15, 0, 0, 0); set(Calendar.MILLISECOND, 0) }
        assertEquals(day.timeInMillis, Utils.convertDateStringToTime(Utils.getDateTime(day.timeInMillis + 5 * 3600000)!!))
        // An empty string parses to 0.
        assertEquals(0L, Utils.convertDateStringToTime(""))
    }

    @Test
    fun convertersReadBackEveryStoredEnum() {
        val converters = Converters()
        // Every enum value must survive the round trip through its stored form.
        AlarmStatus.values().forEach { assertEquals(it, converters.toAlarmStatus(converters.fromAlarmStatus(it))) }
        WarningMode.values().forEach { assertEquals(it, converters.toWarningMode(converters.fromWarningMode(it))) }
    }

    @Test
    fun refusedLocationAsksAgainWithRationaleThenOpensTheSettings() {
        // Without the permission, starting the list screen requests it.
        val activity = AndroidHost.start().get()
        val list = shadowOf(activity)
        val first = list.lastRequestedPermission
        assertEquals(listOf(location), first.requestedPermissions.toList())
        // When the system says a rationale should be shown, a refusal triggers a new request.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(location, true)
        activity.onRequestPermissionsResult(first.requestCode, first.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val second = list.lastRequestedPermission
        assertNotSame(first, second)

        // Once the rationale flag is off, a refusal sends the user to this app's details page in
        // the system settings.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(location, false)
        activity.onRequestPermissionsResult(second.requestCode, second.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val settings = list.nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.dalnoza.remindmethere", settings.dataString)
        assertEquals(1, shadowOf(app).allStartedServices.size) // the bind alone: no updates asked
    }

    @Test
    fun locationUpdatesStartOnceThePermissionIsGranted() {
        val activity = AndroidHost.start().get()
        val list = shadowOf(activity)
        assertEquals(1, shadowOf(app).allStartedServices.size) // the bind
        val request = list.lastRequestedPermission
        shadowOf(app).grantPermissions(location)
        // Granting the permission makes the service start itself, so it is the second entry after
        // the bind.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(LocationUpdatesService::class.java.name, shadowOf(app).allStartedServices[1].component!!.className)
    }
}
