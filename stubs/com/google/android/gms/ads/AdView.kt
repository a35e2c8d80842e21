// Stand-in for AdMob's AdView. Ads are a service that is not rebuilt here: this plain, empty frame
// lets the layout inflate and loadAd run, and shows no ad.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    fun loadAd(request: AdRequest) {}
}
