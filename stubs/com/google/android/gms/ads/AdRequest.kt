// Stand-in for AdMob's AdRequest (see AdView): built by its Builder, it asks for nothing.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
