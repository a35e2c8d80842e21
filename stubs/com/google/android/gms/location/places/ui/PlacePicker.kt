// Stand-in for Google Play services' place picker, which no registry here serves. The picking
// screen belongs to Play services and is not rebuilt: build() gives the Intent that the device (here
// the host) answers, and getPlace() reads the chosen place back from the result Intent.
package com.google.android.gms.location.places.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.location.places.Place
import com.google.android.gms.maps.model.LatLng

object PlacePicker {
    const val ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE"

    class IntentBuilder {
        fun build(activity: Activity) = Intent(ACTION_PICK_PLACE)
    }

    /**
     * The result carries the place as extras "name", "address", "latitude" and "longitude"; one
     * without both coordinates is not valid data.
     */
    fun getPlace(context: Context, data: Intent?): Place {
        val extras = data?.extras ?: Bundle.EMPTY
        return Place(extras.getCharSequence("name", ""), extras.getCharSequence("address", ""),
                LatLng(extras.getDouble("latitude"), extras.getDouble("longitude")),
                extras.containsKey("latitude") && extras.containsKey("longitude"))
    }
}
