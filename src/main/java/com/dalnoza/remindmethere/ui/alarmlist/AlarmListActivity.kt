/*
 * Shows the stored alarms in a list that refreshes from the view model's live query, and lets the
 * user add alarms through AddAlarmActivity or remove them through the adapter's callback. On start
 * it binds LocationUpdatesService. Once connected, it asks for fine location permission and then
 * starts the service's location updates. The service's broadcasts reach an inner receiver, which
 * checks every stored alarm against the new location and posts a notification for those in range
 * while the screen is not started. The isStartingAddAlarmActivity flag links the add button,
 * onActivityResult and onStop so the binding survives a trip to the add screen.
 */
package com.dalnoza.remindmethere.ui.alarmlist

import android.Manifest
import android.app.Activity
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.location.Location
import android.os.Bundle
import android.os.IBinder
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.animation.AnimationUtils
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.livinglifetechway.quickpermissions_kotlin.runWithPermissions
import com.livinglifetechway.quickpermissions_kotlin.util.QuickPermissionsOptions
import com.livinglifetechway.quickpermissions_kotlin.util.QuickPermissionsRequest
import com.dalnoza.remindmethere.R
import com.dalnoza.remindmethere.Utils
import com.dalnoza.remindmethere.db.entity.Alarm
import com.dalnoza.remindmethere.service.LocationUpdatesService
import com.dalnoza.remindmethere.ui.newalarm.AddAlarmActivity
import com.dalnoza.remindmethere.viewmodel.AlarmListViewModel
import com.dalnoza.remindmethere.workmanager.RemoveExpiredAlertsWorker

class AlarmListActivity : AppCompatActivity() {

    /**
     * Backing list handed to the adapter; it is cleared and refilled on each database emission
     * rather than replaced.
     */
    private val alarmsList = ArrayList<Alarm>()
    private lateinit var locationUpdateReceiver: LocationUpdateReceiver
    /**
     * Set true when the add button launches AddAlarmActivity, and reset in onCreate and when a
     * result arrives; while it is true, onStop keeps the service bound.
     */
    private var isStartingAddAlarmActivity: Boolean = false
    private lateinit var viewModel: AlarmListViewModel
    private lateinit var alarmsListAdapter: AlarmsAdapter
    private lateinit var recyclerView: EmptyRecyclerView
    private var mService: LocationUpdatesService? = null
    /**
     * True between onServiceConnected and a disconnect or unbind; every unbindService call checks
     * it first so the connection is not released twice.
     */
    private var mBound: Boolean = false
    private lateinit var addAlertBtn: FloatingActionButton
    private lateinit var mAdView: AdView
    private lateinit var quickPermissionsOption: QuickPermissionsOptions

    companion object {
        /**
         * Request code passed to startActivityForResult and matched again in onActivityResult.
         */
        const val ADD_NEW_ALARM_REQUEST = 999
    }

    /**
     * Passed to the adapter with each new list; the delete goes to the view model, and the
     * observer in onCreate redraws the list when the stored alarms change.
     */
    private val removeAlarmListener = object : AlarmsAdapter.OnRemoveAlarmClick {
        override fun onRemove(alarm: Alarm) {
            viewModel.removeAlarm(alarm)
        }
    }

    private val mServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast holds only for the local binder that LocationUpdatesService returns within
            // this process.
            val binder = service as LocationUpdatesService.LocalBinder
            mService = binder.service
            // mService is assigned before this call because the permission block dereferences it
            // with !!.
            requestLocationUpdates()
            mBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mService = null
            mBound = false
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so after onStop has released the binding the service is bound again
        // when the screen returns; BIND_AUTO_CREATE creates the service if it is not running.
        bindService(Intent(this, LocationUpdatesService::class.java), mServiceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setupAddNewAlertButton()
        viewModel = ViewModelProviders.of(this).get(AlarmListViewModel::class.java)
        alarmsListAdapter = AlarmsAdapter(this)
        setupRecyclerView()

        // The observer is tied to this activity's lifecycle; null emissions are skipped, and each
        // non-null list replaces the previous contents and replays the slide-in animation.
        viewModel.fetchAlarms().observe(this, Observer { alarmsFromDb ->
            alarmsFromDb?.let {
                alarmsList.clear()
                alarmsList.addAll(it)
                alarmsListAdapter.setNewAlarmList(alarmsList, removeAlarmListener)
                runLayoutAnimation(recyclerView)
            }
        })

        Utils.createNotificationChannel(applicationContext)
        RemoveExpiredAlertsWorker.schedule()
        locationUpdateReceiver = LocationUpdateReceiver()
        // Receives the service's location broadcasts through LocalBroadcastManager, so only
        // broadcasts sent inside this app reach it. Registered once here and kept while the
        // screen is stopped, until onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(locationUpdateReceiver, IntentFilter(LocationUpdatesService.ACTION_BROADCAST))
        isStartingAddAlarmActivity = false

        // Built here, before the service can connect in onStart, because requestLocationUpdates
        // passes these options; a rationale goes straight on to asking again, and a permanent
        // denial cancels the request and opens the app's settings screen.
        quickPermissionsOption = QuickPermissionsOptions(
                handleRationale = true,
                rationaleMessage = resources.getString(R.string.permission_location),
                handlePermanentlyDenied = true,
                rationaleMethod = { rationaleCallback(it) },
                permanentDeniedMethod = { permissionsPermanentlyDenied(it) }
        )
    }

    override fun onResume() {
        super.onResume()
        loadAdMob()
    }

    override fun onStop() {
        // The binding is kept while AddAlarmActivity is being opened, and released only when at
        // least one alarm is stored, so with no alarms the service stays bound after the activity
        // stops, until onDestroy.
        if (mBound && !isStartingAddAlarmActivity) {
            if (viewModel.getAlarmCountFromDbSync() > 0) {
                unbindService(mServiceConnection)
                mBound = false
            }
        }
        super.onStop()
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationUpdateReceiver)
        // Releases a binding that onStop kept, either because no alarms were stored or because the
        // add screen was being opened.
        if (mBound) {
            unbindService(mServiceConnection)
            mBound = false
        }
        super.onDestroy()
    }

    private fun setupRecyclerView() {
        recyclerView = findViewById(R.id.alert_recyclerView)
        recyclerView.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager

        val emptyView = findViewById<View>(R.id.emptyView)
        recyclerView.setEmptyView(emptyView)

        recyclerView.adapter = alarmsListAdapter
    }

    private fun setupAddNewAlertButton() {
        addAlertBtn = findViewById(R.id.fab)
        addAlertBtn.setOnClickListener {
            isStartingAddAlarmActivity = true
            val intent = Intent(this@AlarmListActivity, AddAlarmActivity::class.java)
            startActivityForResult(intent, ADD_NEW_ALARM_REQUEST)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            ADD_NEW_ALARM_REQUEST -> {
                // Both OK and CANCELED clear the flag; any other result code leaves it set, so
                // onStop keeps the binding.
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        isStartingAddAlarmActivity = false
                    }
                    Activity.RESULT_CANCELED -> {
                        isStartingAddAlarmActivity = false
                    }
                }
            }
        }
    }

    private fun runLayoutAnimation(recyclerView: RecyclerView) {
        val context = recyclerView.context
        val controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_slide_right)

        recyclerView.layoutAnimation = controller
        // Rebinds every row so the new layout animation covers the whole list;
        // scheduleLayoutAnimation then plays it on the next layout pass.
        recyclerView.adapter.notifyDataSetChanged()
        recyclerView.scheduleLayoutAnimation()
    }

    inner class LocationUpdateReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without a location extra is ignored.
            val lastLocation = intent.getParcelableExtra<Location>(LocationUpdatesService.EXTRA_LOCATION)
            lastLocation?.let {
                // Reads all alarms from the view model on each broadcast instead of using
                // alarmsList, and checks each one separately, so three alarms in range give three
                // notifications.
                val alarmsFromDb = viewModel.fetchAllAlarmsFromDbSync()
                alarmsFromDb.forEach { alarm ->
                    val isWithinTargetDistance = Utils.isUserWithinTargetDistance(lastLocation, alarm)
                    // Notify only while the activity is not visible and the alarm is still active
                    if (isWithinTargetDistance && !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
                            Utils.isAlarmNotExpired(alarm.endTimestamp)) {
                        Utils.sendNotification(this@AlarmListActivity.applicationContext, alarm)
                    }
                }

            }
        }
    }

    /**
     * The block runs only once fine location permission is granted; if it is never granted, the
     * service is not asked for updates.
     */
    private fun requestLocationUpdates() = runWithPermissions(Manifest.permission.ACCESS_FINE_LOCATION, options = quickPermissionsOption) {
        mService!!.requestLocationUpdates()
    }

    private fun loadAdMob() {
        // The view is looked up again and a new ad request is built every time the screen resumes.
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
    }

    private fun permissionsPermanentlyDenied(req: QuickPermissionsRequest) {
        // Cancels the pending permission request before sending the user to the app settings.
        req.cancel()
        req.openAppSettings()
    }

    private fun rationaleCallback(req: QuickPermissionsRequest) {
        // Proceeds straight to the system prompt instead of showing a custom explanation.
        req.proceed()
    }
}
