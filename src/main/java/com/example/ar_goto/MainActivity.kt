/*
 * Shows the destination named by the launching intent, with its distance and bearing from
 * ARLocationManager's latest fix, as text. Every input is read once in onCreate, so the screen
 * does not change when a newer fix arrives later.
 */
package com.example.ar_goto

import android.location.Location
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Stand-in for the camera AR view (a camera device and renderer that are not rebuilt here).
 * 목적지(TARGET_LAT, TARGET_LNG, TARGET_NAME)의 이름과, ARLocationManager의 마지막 위치에서 본
 * 거리와 방위를 글로 보인다.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val target = Location("target").apply {
            // A missing extra gives 0.0, so an intent without coordinates measures to latitude 0,
            // longitude 0.
            latitude = intent.getDoubleExtra("TARGET_LAT", 0.0)
            longitude = intent.getDoubleExtra("TARGET_LNG", 0.0)
        }
        val name = intent.getStringExtra("TARGET_NAME") ?: ""
        // Read before setContent and captured as a plain value, not as Compose state.
        val here = ARLocationManager.lastLocation
        setContent {
            MaterialTheme {
                Column(Modifier.padding(16.dp)) {
                    Text("목적지: $name")
                    if (here == null) {
                        Text("현재 위치를 알 수 없습니다.")
                    } else {
                        Text("거리: " + String.format("%.2f", here.distanceTo(target)) + " m")
                        // bearingTo returns -180..180; adding 360 and taking the remainder maps it
                        // to 0..360, e.g. -90 becomes 270.
                        Text("방위: " + String.format("%.0f", (here.bearingTo(target) + 360f) % 360f) + "°")
                    }
                }
            }
        }
    }
}
