/*
 * Collects a new location-based alarm: a reminder text, an alarm name, an end date, a place chosen
 * through PlacePicker and a radius from a discrete seek bar. Each input is written into
 * AddAlarmViewModel, and observeUi copies those view-model values back into the widgets, so the
 * form is filled again when the activity is recreated. Pressing confirm copies the two text fields
 * into the view model and checks the form with ValidateInput. It then builds the Alarm from
 * view-model state, stores it once fine-location permission is granted, and closes with RESULT_OK.
 */
package com.dalnoza.remindmethere.ui.newalarm

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.location.places.Place
import com.google.android.gms.location.places.ui.PlacePicker
import com.livinglifetechway.quickpermissions_kotlin.runWithPermissions
import com.dalnoza.remindmethere.R
import com.dalnoza.remindmethere.db.entity.Alarm
import com.dalnoza.remindmethere.viewmodel.AddAlarmViewModel

import java.text.DateFormat
import java.util.Calendar
import java.util.Locale

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar

class AddAlarmActivity : AppCompatActivity() {

    companion object {
        const val DATE_FORMAT = "dd/MM/yyyy"

        /**
         * Request code that onActivityResult matches to recognize the place picker's reply.
         */
        const val PLACE_PICKER_REQUEST = 1
    }

    private lateinit var mAdView: AdView
    private lateinit var placeNameTextView: TextView
    private lateinit var endDateTextView: TextView
    private lateinit var lembreteEditText: EditText
    private lateinit var alarmNameEditText: EditText

    private lateinit var radiusSeekBar: DiscreteSeekBar
    private lateinit var radiusTitle: TextView

    private lateinit var viewModel: AddAlarmViewModel


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_alarm)

        lembreteEditText = findViewById(R.id.lembrete_et)
        alarmNameEditText = findViewById(R.id.alarm_name_et)
        endDateTextView = findViewById(R.id.dataFimTextView)

        radiusTitle = findViewById(R.id.radiusTitle)
        // Starts at 50, the same default the radius observer falls back to when no radius is
        // stored yet.
        radiusTitle.text = resources.getString(R.string.tv_radius_title, 50)

        placeNameTextView = findViewById(R.id.placeAddress)
        radiusSeekBar = findViewById(R.id.radius_seekbar)

        // The view model is scoped to this activity and survives configuration changes, which is
        // why the form state is kept there rather than in fields.
        viewModel = ViewModelProviders.of(this).get(AddAlarmViewModel::class.java)

        setupDateWidgets()

        findViewById<CardView>(R.id.placeCv).setOnClickListener {
            val builder = PlacePicker.IntentBuilder()
            startActivityForResult(builder.build(this@AddAlarmActivity), PLACE_PICKER_REQUEST)
        }

        findViewById<Button>(R.id.confirm_bt).setOnClickListener {

            // The texts are pushed into the view model before validation so that buildNewAlarm
            // reads what is currently typed.
            viewModel.lembreteText.value = lembreteEditText.text.toString()
            viewModel.alarmNameText.value = alarmNameEditText.text.toString()

            val validation = ValidateInput(this)
            // If any check fails, nothing is saved and the activity stays open so the user can
            // finish the form.
            if (validation.isUserInfoValid(placeNameTextView, lembreteEditText, alarmNameEditText)) {
                val alarm = viewModel.buildNewAlarm()
                // The permission wrapper runs the insert only after ACCESS_FINE_LOCATION is
                // granted.
                addNewAlarm(alarm)
                setResult(Activity.RESULT_OK)
                finish()
            }
        }

        findViewById<DiscreteSeekBar>(R.id.radius_seekbar).setOnProgressChangeListener(object : DiscreteSeekBar.OnProgressChangeListener {
            @SuppressLint("StringFormatInvalid")
            override fun onProgressChanged(seekBar: DiscreteSeekBar?, value: Int, fromUser: Boolean) {
                // Runs on every progress step, including those set by the radius observer, so the
                // label always shows the current value.
                radiusTitle.text = resources.getString(R.string.tv_radius_title, value)
            }

            override fun onStartTrackingTouch(seekBar: DiscreteSeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: DiscreteSeekBar?) {
                // The view model is written only when the drag ends, so only the final radius is
                // stored.
                viewModel.radiusValue.value = seekBar?.progress
            }
        })

        observeUi()
    }


    private fun addNewAlarm(newAlarm: Alarm): Any? =
        runWithPermissions(Manifest.permission.ACCESS_FINE_LOCATION) {
            viewModel.addNewAlarm(newAlarm)
        }


    private fun setupDateWidgets() {
        val cal = Calendar.getInstance()

        // The listener and the dialog share cal, so reopening the dialog starts on the last chosen
        // date.
        val dataFimSetListener = DatePickerDialog.OnDateSetListener { _: DatePicker, year: Int, month: Int, dayOfMonth: Int ->
            cal.set(Calendar.YEAR, year)
            cal.set(Calendar.MONTH, month)
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            // Uses the device locale's short date style, not DATE_FORMAT, so the order of day and
            // month follows the user's settings.
            val dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())
            val formattedDate = dateFormat.format(cal.time)
            viewModel.endDateText.value = formattedDate
        }

        findViewById<RelativeLayout>(R.id.datafim).setOnClickListener {
            val dialog = DatePickerDialog(this@AddAlarmActivity, R.style.calendarWidget, dataFimSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
            // Days before today cannot be picked.
            dialog.datePicker.minDate = System.currentTimeMillis()
            dialog.show()
        }
    }

    private fun observeUi() {
        viewModel.lembreteText.observe(this, Observer<String> {
            // A null value is shown as empty text instead of failing.
            lembreteEditText.setText(it ?: "")
        })

        viewModel.alarmNameText.observe(this, Observer<String> {
            alarmNameEditText.setText(it ?: "")
        })

        viewModel.endDateText.observe(this, Observer<String> {
            endDateTextView.text = it ?: ""
        })

        viewModel.place.observe(this, Observer<Place> {
            val place = it!!
            // Falls back to the address when the chosen place has an empty name.
            if (place.name.toString().isNotEmpty()) {
                placeNameTextView.text = place.name
            } else {
                placeNameTextView.text = place.address
            }
        })

        viewModel.radiusValue.observe(this, Observer<Int> {
            // A null radius falls back to the default of 50, matching the initial title.
            radiusSeekBar.progress = it ?: 50
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes and cancelled pickers are ignored, so any place chosen earlier stays
        // in place.
        if (requestCode == PLACE_PICKER_REQUEST && resultCode == Activity.RESULT_OK) {
            val place = PlacePicker.getPlace(this, data)

            // Only a place with valid data replaces the stored one, which also updates the label
            // through the place observer.
            if (place.isDataValid) {
                viewModel.place.value = place
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun loadAdMob() {
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
    }

}
