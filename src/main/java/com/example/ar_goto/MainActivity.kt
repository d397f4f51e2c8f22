package com.example.ar_goto

import android.os.Bundle
import androidx.activity.ComponentActivity

/**
 * Stand-in for the camera AR view (a camera device and renderer that are not rebuilt here).
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
