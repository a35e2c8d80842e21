package com.dalnoza.remindmethere.service

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.support.v4.content.LocalBroadcastManager

/**
 * Bound service that gets location updates from the device and sends each location as a local
 * broadcast. It starts itself when updates are requested, so it goes on sending after the list
 * screen unbinds.
 */
class LocationUpdatesService : Service() {

    private val mBinder = LocalBinder()

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            val intent = Intent(ACTION_BROADCAST)
            intent.putExtra(EXTRA_LOCATION, location)
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}
    }

    inner class LocalBinder : Binder() {
        val service: LocationUpdatesService
            get() = this@LocationUpdatesService
    }

    override fun onBind(intent: Intent): IBinder = mBinder

    /**
     * Call only once ACCESS_FINE_LOCATION is granted. Asking again replaces the earlier request.
     */
    @SuppressLint("MissingPermission")
    fun requestLocationUpdates() {
        startService(Intent(applicationContext, LocationUpdatesService::class.java))
        locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL, 0f, locationListener)
    }

    override fun onDestroy() {
        locationManager().removeUpdates(locationListener)
        super.onDestroy()
    }

    private fun locationManager() = getSystemService(Context.LOCATION_SERVICE) as LocationManager

    companion object {
        const val ACTION_BROADCAST = "com.dalnoza.remindmethere.service.broadcast"
        const val EXTRA_LOCATION = "com.dalnoza.remindmethere.service.service"
        private const val UPDATE_INTERVAL = 10000L
    }
}
