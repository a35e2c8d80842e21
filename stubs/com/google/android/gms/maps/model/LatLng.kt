// Stand-in for Google Play services' LatLng: the served versions need AndroidX, which clashes with
// the support library.
package com.google.android.gms.maps.model

class LatLng(val latitude: Double, val longitude: Double)
