/*
 * Singleton holding the latest fix; @Volatile lets any thread read what updateLocation last wrote.
 */
package com.example.ar_goto

import android.location.Location

/** AR 화면이 쓰는 마지막 위치를 보관한다. */
object ARLocationManager {
    @Volatile
    var lastLocation: Location? = null
        private set

    fun updateLocation(location: Location) {
        lastLocation = location
    }
}
