package com.example.mapnavigation

import android.hardware.SensorEventListener
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import com.google.android.gms.location.LocationCallback
import org.mapsforge.map.android.graphics.AndroidGraphicFactory

class MainActivity : ComponentActivity() {
    // The screen's own receivers of fixes and sensor events, as registered by MainScreen.
    internal var locationCallback: LocationCallback? = null
    internal var sensorListener: SensorEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidGraphicFactory.createInstance(application)
        setContent {
            MaterialTheme {
                Scaffold { padding -> MainScreen(this, padding) }
            }
        }
    }
}
