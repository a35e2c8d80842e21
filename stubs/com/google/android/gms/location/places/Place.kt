// Stand-in for Google Play services' Place, which no registry here serves: the place that the place
// picker answered (see PlacePicker).
package com.google.android.gms.location.places

import com.google.android.gms.maps.model.LatLng

class Place(val name: CharSequence, val address: CharSequence, val latLng: LatLng, val isDataValid: Boolean)
