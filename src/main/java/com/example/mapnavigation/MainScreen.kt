/*
 * Builds the main screen. Every screen state is created once per composition with remember; most
 * settings are seeded from the map_navigation preferences, while tracks, POIs and shapes start
 * empty. Position comes through two remembered callbacks, one for the fused provider, registered
 * once fine-location permission exists, and one for NTRIP, handed to the Bluetooth flow; both get
 * the same state objects. The rotation-vector sensor feeds phoneBearing. All states go by
 * reference to MainScreenContent and to every dialog, so a dialog that edits a flag or a list
 * makes the screen recompose. Effects bind location updates, the sensor listener and the NTRIP
 * disconnect to the composition's lifetime.
 */
package com.example.mapnavigation

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.ntripclient.NtripClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.gson.Gson
import org.mapsforge.core.model.LatLong

/**
 * The shared file name for every read and write of the app's preferences.
 */
internal const val PREFS_NAME = "map_navigation"

/**
 * Owns every state of the main screen, restored from SharedPreferences, and draws
 * MainScreenContent with the dialogs behind its flags.
 */
@Composable
fun MainScreen(activity: MainActivity, padding: PaddingValues) {
    val context: Context = activity
    val sharedPrefs = remember { context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }
    val gson = remember { Gson() }
    // A plain mutableStateOf; each call is wrapped in remember, so values survive recomposition
    // but are rebuilt from preferences when the activity is recreated.
    fun <T> state(value: T): MutableState<T> = mutableStateOf(value)

    val mapType = remember {
        // A missing key throws at !! and an unknown name throws in valueOf; both fall back to
        // OFFLINE.
        state(runCatching { MapType.valueOf(sharedPrefs.getString("map_type", null)!!) }.getOrDefault(MapType.OFFLINE))
    }
    // Stored as strings; an absent key leaves the Uri null, which hasBaseMap below reads as no map
    // for OFFLINE.
    val mapUri = remember { state(sharedPrefs.getString("map_uri", null)?.let { Uri.parse(it) }) }
    val themeUri = remember { state(sharedPrefs.getString("theme_uri", null)?.let { Uri.parse(it) }) }
    val mbtilesPath = remember { state(sharedPrefs.getString("mbtiles_path", null)) }
    val currentLocation = remember { state<Location?>(null) }
    val centerOnGpsTrigger = remember { state(0) }
    // Tracks, POIs and shapes are not read from preferences; they start empty on each launch and
    // come back only through loading.
    val previousTrack = remember { state<List<Location>>(emptyList()) }
    val recordingTrack = remember { state<List<Location>>(emptyList()) }
    val poiList = remember { state<List<PoiPoint>>(emptyList()) }
    val destination = remember { state<PoiPoint?>(null) }
    // Written by the rotation-vector listener below; lastKnownBearing goes to the location
    // callback instead.
    val phoneBearing = remember { state(0f) }
    val lastKnownBearing = remember { state(0f) }
    val mapOffsetX = remember { state(sharedPrefs.getFloat("map_offset_x", 0f)) }
    val mapOffsetY = remember { state(sharedPrefs.getFloat("map_offset_y", 0f)) }
    val isExploring = remember { state(false) }
    val exploreLocation = remember { state<LatLong?>(null) }
    val referenceLines = remember { state<List<StyledPolyline>>(emptyList()) }
    val referencePolygons = remember { state<List<StyledPolygon>>(emptyList()) }
    val dxfLines = remember { state<List<List<LatLong>>>(emptyList()) }
    val dxfPolygons = remember { state<List<List<LatLong>>>(emptyList()) }
    val drawingPolylinePoints = remember { state<List<Location>>(emptyList()) }
    val drawingPolygonPoints = remember { state<List<Location>>(emptyList()) }
    val userPolygons = remember { state<List<List<Location>>>(emptyList()) }
    val cursorShape = remember {
        // Same fallback scheme as mapType, defaulting to DOT.
        state(runCatching { CursorShape.valueOf(sharedPrefs.getString("cursor_shape", null)!!) }.getOrDefault(CursorShape.DOT))
    }
    val showBluetoothDialog = remember { state(false) }
    val showSettingsDialog = remember { state(false) }
    val bluetoothStatus = remember { state("연결 안 됨") }
    val ntripStatus = remember { state("") }
    val lastGngga = remember { state("") }
    val lastRtcm = remember { state("") }
    val showNtripDataDialog = remember { state(false) }
    val isNtripConnected = remember { state(false) }
    // The elvis only matters if a null string was stored under the key; otherwise the default
    // already gives "4326".
    val epsgCode = remember { state(sharedPrefs.getString("epsg_code", "4326") ?: "4326") }
    val altitudeOffset = remember { state(sharedPrefs.getFloat("altitude_offset", 0f)) }
    val isBluetoothConnected = remember { state(false) }
    val isCalibrationEnabled = remember { state(sharedPrefs.getBoolean("is_calibrated", false)) }
    val calOffsetX = remember { state(sharedPrefs.getFloat("cal_offset_x", 0f)) }
    val calOffsetY = remember { state(sharedPrefs.getFloat("cal_offset_y", 0f)) }
    val recordingInterval = remember { state(sharedPrefs.getFloat("recording_interval", 1f)) }
    val projectName = remember { state(sharedPrefs.getString("project_name", "새 프로젝트") ?: "새 프로젝트") }
    val textSize = remember { state(sharedPrefs.getString("text_size", "1.0") ?: "1.0") }
    // Colors are stored as ARGB Ints, the same form ColorPickerRow reports.
    val textColor = remember { state(sharedPrefs.getInt("text_color", 0xFFFFFFFF.toInt())) }
    val pointColor = remember { state(sharedPrefs.getInt("point_color", 0xFFFF0000.toInt())) }
    val trackColor = remember { state(sharedPrefs.getInt("track_color", 0xFF0000FF.toInt())) }
    val showMenu = remember { state(false) }
    val poiLocationToAdd = remember { state<Location?>(null) }
    val isDrawingPolyline = remember { state(false) }
    val showPolylineActionDialog = remember { state(false) }
    val isDrawingPolygon = remember { state(false) }
    val showPolygonActionDialog = remember { state(false) }
    val showPoiTypeSelectionDialog = remember { state(false) }
    val isRecording = remember { state(false) }
    val showStopRecordingDialog = remember { state(false) }
    val lastRecordingTime = remember { state(0L) }
    val showAboutDialog = remember { state(false) }
    val showAltitudeProfileDialog = remember { state(false) }
    val showPoiSelectionDialog = remember { state(false) }
    val showLoadMenu = remember { state(false) }
    val showSaveDialog = remember { state(false) }
    val showOpenFileActionsDialog = remember { state(false) }
    val showDeleteOptionsDialog = remember { state(false) }

    val themeLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // Persisting the read grant keeps the Uri usable after a restart; providers that
            // refuse a persistable grant throw, runCatching swallows that, and the Uri is stored
            // either way.
            runCatching {
                context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            themeUri.value = uri
            sharedPrefs.edit().putString("theme_uri", uri.toString()).apply()
        }
    }

    // Null when the device has no Bluetooth adapter; every use goes through ?., so NTRIP actions
    // then do nothing.
    val ntripClient = remember {
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter?.let { NtripClient(it) }
    }
    val ntripConnectionCallbacks = remember {
        // Remembered once with the state objects themselves, so writes from the NTRIP side land in
        // the states this screen draws.
        MainScreenNtripCallbacks(
            isBluetoothConnected, isNtripConnected, bluetoothStatus, ntripStatus, lastGngga, lastRtcm,
            isCalibrationEnabled, calOffsetX, calOffsetY, currentLocation, isRecording, recordingTrack,
            lastRecordingTime, recordingInterval
        )
    }

    // 내장 GPS: 권한을 받으면 1초 간격 고정밀 위치 업데이트
    val locationCallback = remember {
        // Receives the same location and recording states as the NTRIP callbacks, so either source
        // works against one set of location and recording states.
        MainScreenLocationCallback(
            lastKnownBearing, isBluetoothConnected, isNtripConnected, isCalibrationEnabled, calOffsetX,
            calOffsetY, currentLocation, isRecording, recordingTrack, lastRecordingTime, recordingInterval
        )
    }
    // Reassigned on every recomposition, but always to the same remembered objects.
    activity.locationCallback = locationCallback
    activity.phoneBearing = phoneBearing
    val hasLocationPermission = remember {
        state(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    }
    // Only the fine-location answer counts; coarse alone leaves the flag false, and no updates are
    // requested.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        hasLocationPermission.value = result[Manifest.permission.ACCESS_FINE_LOCATION] == true
    }
    LaunchedEffect(Unit) {
        // Runs once when the screen first composes; a refusal is not asked again here.
        if (!hasLocationPermission.value) {
            permissionLauncher.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            )
        }
    }
    // Keyed on the permission flag: when it turns true the effect restarts and registers updates,
    // whose callbacks arrive on the main looper.
    DisposableEffect(hasLocationPermission.value) {
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity)
        if (hasLocationPermission.value) {
            try {
                fusedLocationClient.requestLocationUpdates(
                    LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L).build(),
                    locationCallback,
                    Looper.getMainLooper()
                )
            } catch (e: SecurityException) {
                e.printStackTrace()
            }
        }
        // Returned as the effect's dispose result, which runs when the flag changes or the screen
        // leaves composition; the client is created even without permission, so there is always
        // one to hand over.
        LocationCallbackDisposable(fusedLocationClient, locationCallback)
    }

    // 나침반: 회전 벡터 센서의 방위각(도)
    DisposableEffect(Unit) {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val listener = object : SensorEventListener {
            // Allocated once and reused for every sensor event.
            private val rotationMatrix = FloatArray(9)
            private val orientation = FloatArray(3)
            override fun onSensorChanged(event: SensorEvent) {
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                SensorManager.getOrientation(rotationMatrix, orientation)
                // The azimuth arrives in radians from -π to π; after conversion -90° becomes 270°,
                // so the value stays within 0..360.
                phoneBearing.value = (Math.toDegrees(orientation[0].toDouble()).toFloat() + 360f) % 360f
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        // Without a rotation-vector sensor nothing is registered and phoneBearing stays 0.
        sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let {
            sensorManager.registerListener(listener, it, SensorManager.SENSOR_DELAY_UI)
        }
        SensorListenerDisposable(sensorManager, listener)
    }

    // 화면이 끝나면 외부 GNSS 연결을 닫는다
    DisposableEffect(activity) {
        // Keyed on the activity, so the observer is added once and handed to
        // LifecycleObserverDisposable for this composition's lifetime.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) ntripClient?.disconnect()
        }
        activity.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(activity, observer)
    }

    // Offline maps need a chosen map file and MBTiles a copied file path; every other map type
    // counts as present.
    val hasBaseMap = when (mapType.value) {
        MapType.OFFLINE -> mapUri.value != null
        MapType.MBTILES -> mbtilesPath.value != null
        else -> true
    }

    // All states go by reference, and the returned value is then applied to the Scaffold padding.
    MainScreenContent(
        hasBaseMap, mapUri, themeUri, mapType, currentLocation, centerOnGpsTrigger, previousTrack,
        recordingTrack, poiList, destination, phoneBearing, lastKnownBearing, mapOffsetX, mapOffsetY,
        isExploring, exploreLocation, referenceLines, referencePolygons, dxfLines, dxfPolygons,
        drawingPolylinePoints, drawingPolygonPoints, userPolygons, cursorShape, mbtilesPath,
        showBluetoothDialog, activity, showSettingsDialog, sharedPrefs, context, ntripClient,
        ntripConnectionCallbacks, bluetoothStatus, ntripStatus, lastGngga, lastRtcm, showNtripDataDialog,
        isNtripConnected, epsgCode, altitudeOffset, isBluetoothConnected, isCalibrationEnabled, projectName,
        showMenu, poiLocationToAdd, isDrawingPolyline, showPolylineActionDialog, isDrawingPolygon,
        showPolygonActionDialog, showPoiTypeSelectionDialog, isRecording, showStopRecordingDialog,
        lastRecordingTime, showAboutDialog, showAltitudeProfileDialog, showPoiSelectionDialog, themeLauncher,
        showLoadMenu, showSaveDialog, showOpenFileActionsDialog, showDeleteOptionsDialog
    )(padding)

    // Every dialog is composed on every pass and decides from its own flag whether to show;
    // LoadMenuDialog keeps its file pickers registered even while hidden.
    PoiTypeSelectionDialog(
        showPoiTypeSelectionDialog, poiLocationToAdd, poiList, isDrawingPolyline, drawingPolylinePoints,
        isDrawingPolygon, drawingPolygonPoints
    )
    // The drawing flags and point lists are shared with PoiTypeSelectionDialog above, so both act
    // on the same drawing in progress.
    PolylineActionDialog(showPolylineActionDialog, isDrawingPolyline, drawingPolylinePoints)
    PolygonActionDialog(showPolygonActionDialog, isDrawingPolygon, drawingPolygonPoints, userPolygons)
    StopRecordingDialog(showStopRecordingDialog, isRecording)
    PoiSelectionDialog(showPoiSelectionDialog, poiList, destination)
    // It also receives showBluetoothDialog, the flag BluetoothDialogConfirm clears when it
    // switches to settings.
    NtripDataDialog(showNtripDataDialog, ntripStatus, lastGngga, lastRtcm, showBluetoothDialog)
    AboutDialog(showAboutDialog)
    // Both tracks are passed separately; the dialog joins them itself.
    AltitudeProfileDialog(showAltitudeProfileDialog, previousTrack, recordingTrack, altitudeOffset)
    // Receives mapUri, mapType and mbtilesPath, the three inputs of hasBaseMap above.
    OpenFileActionsDialog(showOpenFileActionsDialog, context, sharedPrefs, mapUri, mapType, mbtilesPath)
    // Receives the settings and content states a project file restores, plus the reference-shape
    // lists that a DXF fills.
    LoadMenuDialog(
        showLoadMenu, context, sharedPrefs, gson, projectName, epsgCode, mapOffsetX, mapOffsetY,
        altitudeOffset, isCalibrationEnabled, calOffsetX, calOffsetY, recordingInterval, previousTrack,
        recordingTrack, poiList, userPolygons, mapUri, themeUri, mapType, referenceLines, referencePolygons
    )
    // Gets both track lists, the POIs, the polygons, and the text and color settings alongside the
    // project fields.
    SaveDialog(
        showSaveDialog, context, sharedPrefs, gson, previousTrack, recordingTrack, poiList, userPolygons,
        projectName, epsgCode, mapOffsetX, mapOffsetY, altitudeOffset, isCalibrationEnabled, calOffsetX,
        calOffsetY, recordingInterval, mapUri, themeUri, mapType, textSize, textColor, pointColor, trackColor
    )
    // Passes destination too, so deleting POIs also clears the current target.
    DeleteOptionsDialog(
        showDeleteOptionsDialog, previousTrack, recordingTrack, poiList, destination, userPolygons,
        referenceLines, referencePolygons, dxfLines, dxfPolygons
    )
    // Also receives showSettingsDialog, the flag BluetoothDialogConfirm raises when the server or
    // mountpoint is missing.
    SettingsDialog(
        showSettingsDialog, sharedPrefs, epsgCode, textSize, textColor, pointColor, trackColor, altitudeOffset,
        mapOffsetX, mapOffsetY, isCalibrationEnabled, calOffsetX, calOffsetY, recordingInterval, cursorShape
    )
}
