/*
 * Hosts MainScreen inside a Scaffold and keeps the location callback and compass state that
 * MainScreen assigns to it.
 */
package com.example.mapnavigation

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.State
import com.google.android.gms.location.LocationCallback
import org.mapsforge.map.android.graphics.AndroidGraphicFactory

class MainActivity : ComponentActivity() {
    // The screen's own receiver of fixes and its compass heading, as MainScreen registers them.
    internal var locationCallback: LocationCallback? = null
    internal var phoneBearing: State<Float>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the mapsforge graphics exist before any map view is
        // composed.
        AndroidGraphicFactory.createInstance(application)
        setContent {
            MaterialTheme {
                // Passing the activity lets MainScreen set both fields and use the activity as
                // Context and lifecycle owner.
                Scaffold { padding -> MainScreen(this, padding) }
            }
        }
    }
}
