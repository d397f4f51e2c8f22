/*
 * Draws the main navigation screen as a stack of Compose layers: the base map (or a placeholder),
 * a Bluetooth dialog, a top status bar, a right-hand tool column and an optional bottom menu. All
 * state is hoisted `MutableState` handed in by the caller. The UI reads it to render, and its
 * click handlers write back to it, mostly by setting `show…` flags or by appending to point lists.
 * Location data flows from `currentLocation`, or from `exploreLocation` while exploring, into the
 * status text, the destination distance and bearing, the map and the add-point button. The AR
 * button passes the destination on to a separate activity through `openArView`.
 */
package com.example.mapnavigation

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ar_goto.ARLocationManager
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NtripClient
import java.util.Locale
import org.mapsforge.core.model.LatLong

/**
 * Holds only the references passed to its constructor and keeps no state of its own. It is used by
 * calling the instance like a composable function with the screen's padding. Every `MutableState`
 * here is shared with the caller, so any write made in a click handler is seen by whatever else
 * reads the same state object.
 */
class MainScreenContent(
    private val hasBaseMap: Boolean,
    private val mapUri: MutableState<Uri?>,
    private val themeUri: MutableState<Uri?>,
    private val mapType: MutableState<MapType>,
    private val currentLocation: MutableState<Location?>,
    private val centerOnGpsTrigger: MutableState<Int>,
    private val previousTrack: MutableState<List<Location>>,
    private val recordingTrack: MutableState<List<Location>>,
    private val poiList: MutableState<List<PoiPoint>>,
    private val destination: MutableState<PoiPoint?>,
    private val phoneBearing: MutableState<Float>,
    private val lastKnownBearing: MutableState<Float>,
    private val mapOffsetX: MutableState<Float>,
    private val mapOffsetY: MutableState<Float>,
    private val isExploring: MutableState<Boolean>,
    private val exploreLocation: MutableState<LatLong?>,
    private val referenceLines: MutableState<List<StyledPolyline>>,
    private val referencePolygons: MutableState<List<StyledPolygon>>,
    private val dxfLines: MutableState<List<List<LatLong>>>,
    private val dxfPolygons: MutableState<List<List<LatLong>>>,
    private val drawingPolylinePoints: MutableState<List<Location>>,
    private val drawingPolygonPoints: MutableState<List<Location>>,
    private val userPolygons: MutableState<List<List<Location>>>,
    private val cursorShape: MutableState<CursorShape>,
    private val mbtilesPath: MutableState<String?>,
    private val showBluetoothDialog: MutableState<Boolean>,
    private val activity: ComponentActivity,
    private val showSettingsDialog: MutableState<Boolean>,
    private val sharedPrefs: SharedPreferences,
    private val context: Context,
    private val ntripClient: NtripClient?,
    private val ntripConnectionCallbacks: ConnectionCallbacks,
    private val bluetoothStatus: MutableState<String>,
    private val ntripStatus: MutableState<String>,
    private val lastGngga: MutableState<String>,
    private val lastRtcm: MutableState<String>,
    private val showNtripDataDialog: MutableState<Boolean>,
    private val isNtripConnected: MutableState<Boolean>,
    private val epsgCode: MutableState<String>,
    private val altitudeOffset: MutableState<Float>,
    private val isBluetoothConnected: MutableState<Boolean>,
    private val isCalibrationEnabled: MutableState<Boolean>,
    private val projectName: MutableState<String>,
    private val showMenu: MutableState<Boolean>,
    private val poiLocationToAdd: MutableState<Location?>,
    private val isDrawingPolyline: MutableState<Boolean>,
    private val showPolylineActionDialog: MutableState<Boolean>,
    private val isDrawingPolygon: MutableState<Boolean>,
    private val showPolygonActionDialog: MutableState<Boolean>,
    private val showPoiTypeSelectionDialog: MutableState<Boolean>,
    private val isRecording: MutableState<Boolean>,
    private val showStopRecordingDialog: MutableState<Boolean>,
    private val lastRecordingTime: MutableState<Long>,
    private val showAboutDialog: MutableState<Boolean>,
    private val showAltitudeProfileDialog: MutableState<Boolean>,
    private val showPoiSelectionDialog: MutableState<Boolean>,
    private val themeLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val showLoadMenu: MutableState<Boolean>,
    private val showSaveDialog: MutableState<Boolean>,
    private val showOpenFileActionsDialog: MutableState<Boolean>,
    private val showDeleteOptionsDialog: MutableState<Boolean>,
) {

    // Lays out one full-screen `Box` whose children are drawn in declaration order, each later one
    // on top of the earlier ones. The map is therefore at the bottom, then the Bluetooth dialog,
    // the status column, the tool column and finally the menu. The whole `Box` is inset by
    // `paddingValues`. Each composable below reads `.value` from its states, so a change to any of
    // them recomposes the parts that read it.
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentAlignment = Alignment.TopStart
        ) {
            if (hasBaseMap) {
                // Converts every `Location` list to `LatLong` on each recomposition before handing
                // it to the map. When the map centre moves, `onMapCenterChanged` stores the new
                // centre in `exploreLocation` and switches `isExploring` on. That change is what
                // turns the coordinate row and the add button over to the explored point.
                MapViewContainer(
                    modifier = Modifier.fillMaxSize(),
                    mapUri = mapUri.value,
                    themeUri = themeUri.value,
                    mapType = mapType.value,
                    currentLocation = currentLocation.value,
                    centerOnGpsTrigger = centerOnGpsTrigger.value,
                    previousTrackPoints = previousTrack.value.map { LatLong(it.latitude, it.longitude) },
                    recordingTrackPoints = recordingTrack.value.map {
                        LatLong(
                            it.latitude,
                            it.longitude
                        )
                    },
                    poiPoints = poiList.value,
                    destination = destination.value,
                    phoneBearing = phoneBearing.value,
                    gpsBearing = lastKnownBearing.value,
                    mapOffsetX = mapOffsetX.value,
                    mapOffsetY = mapOffsetY.value,
                    isExploring = isExploring.value,
                    exploreLocation = exploreLocation.value,
                    onMapCenterChanged = { latLong ->
                        exploreLocation.value = latLong
                        isExploring.value = true
                    },
                    referenceLines = referenceLines.value,
                    referencePolygons = referencePolygons.value,
                    dxfLines = dxfLines.value,
                    dxfPolygons = dxfPolygons.value,
                    drawingPolylinePoints = drawingPolylinePoints.value.map {
                        LatLong(
                            it.latitude,
                            it.longitude
                        )
                    },
                    drawingPolygonPoints = drawingPolygonPoints.value.map {
                        LatLong(
                            it.latitude,
                            it.longitude
                        )
                    },
                    userPolygons = userPolygons.value.map { polygon ->
                        polygon.map { LatLong(it.latitude, it.longitude) }
                    },
                    cursorShape = cursorShape.value,
                    mbtilesPath = mbtilesPath.value
                )
            } else {
                // Without a base map, none of the tracks, POIs or drawing layers are rendered.
                // Only this centred prompt text appears, while the overlays drawn after it still
                // show.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text("지도를 선택해주세요.")
                }
            }

            // `onDismissRequest` and `dismissButton` are both empty, so tapping outside the dialog
            // or pressing back does not close it. Closing depends on `BluetoothDialogConfirm`,
            // which receives `showBluetoothDialog` so it can clear the flag.
            if (showBluetoothDialog.value) {
                AlertDialog(
                    onDismissRequest = { },
                    confirmButton = {
                        BluetoothDialogConfirm(
                            activity,
                            showSettingsDialog,
                            sharedPrefs,
                            context,
                            ntripClient,
                            ntripConnectionCallbacks,
                            showBluetoothDialog
                        )
                    },
                    dismissButton = { },
                    title = { Text("Bluetooth") },
                    text = {
                        BluetoothDialogBody(
                            bluetoothStatus,
                            ntripStatus,
                            lastGngga,
                            lastRtcm
                        )
                    }
                )
            }

            // Pinned to the top centre, this column holds the full-width status bar and, below it,
            // the coordinate or project row together with the menu button.
            Column(
                modifier = Modifier.align(Alignment.TopCenter),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The whole bar, including its empty state, is clickable and opens the NTRIP data
                // dialog. The background and padding are applied before and after `clickable`
                // respectively, so the tap area covers the padded region.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.7f))
                        .clickable { showNtripDataDialog.value = true }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val loc = currentLocation.value
                    // With no fix yet, a weighted spacer keeps the row in place but shows nothing.
                    // All the text below needs a non-null `loc`.
                    if (loc == null) {
                        Spacer(modifier = Modifier.weight(1f))
                    } else {
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The coordinate and height text turn green only while NTRIP is
                            // connected. Otherwise they stay white, whatever the fix state.
                            val statusColor = if (isNtripConnected.value) Color.Green else Color.White
                            // EPSG code "4326" is shown directly as latitude and longitude with 7
                            // decimals, using `Locale.US` so the decimal separator is always a
                            // dot. Example: latitude 37.5665 and longitude 126.978 render as "Lat:
                            // 37.5665000," and "Lon: 126.9780000" on two lines.
                            val locationText = if (epsgCode.value == "4326") {
                                String.format(Locale.US, "Lat: %.7f,\nLon: %.7f", loc.latitude, loc.longitude)
                            } else {
                                // The transform is cached by `remember` and only recomputed when
                                // the `Location` object or the EPSG code changes. This avoids
                                // redoing the projection on recompositions caused by unrelated
                                // state.
                                val transformed = remember(loc, epsgCode.value) {
                                    loc.transformCoordinates(epsgCode.value)
                                }
                                // A projected result is shown as X/Y with 3 decimals. If
                                // `transformCoordinates` returns null, the bar falls back to the
                                // same latitude/longitude format used for 4326 instead of going
                                // blank.
                                transformed?.let {
                                    String.format(Locale.US, "X: %.3f,\nY: %.3f", it.x, it.y)
                                } ?: String.format(
                                    Locale.US,
                                    "Lat: %.7f,\nLon: %.7f",
                                    loc.latitude,
                                    loc.longitude
                                )
                            }
                            // The displayed height is the raw altitude minus the user offset.
                            // Example: an altitude of 52.30 with `altitudeOffset` 1.80 shows "고도:
                            // 50.50m", and an accuracy of 0.0123 shows "오차: 0.012m".
                            val heightText = String.format(
                                Locale.US,
                                "오차: %.3fm, 고도: %.2fm",
                                loc.accuracy,
                                loc.altitude - altitudeOffset.value
                            )
                            Text(text = locationText, color = statusColor)
                            Text(text = heightText, color = statusColor)

                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The Bluetooth and NTRIP labels are always present. Only
                                    // their colour changes, green when the matching connection
                                    // flag is true and red otherwise.
                                    Text(
                                        text = "Bluetooth",
                                        color = if (isBluetoothConnected.value) Color.Green else Color.Red,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    Spacer(modifier = Modifier.width(8.dp))
                                    Text(
                                        text = "NTRIP",
                                        color = if (isNtripConnected.value) Color.Green else Color.Red,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    // The extra yellow tag appears only while calibration is
                                    // enabled, with its own spacer so the spacing stays even when
                                    // it is hidden.
                                    if (isCalibrationEnabled.value) {
                                        Spacer(modifier = Modifier.width(8.dp))
                                        Text(
                                            text = "[점보정]",
                                            color = Color.Yellow,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                                // Fixed solution in green, other RTK states in yellow
                                val fixColor = when {
                                    // The order of the branches matters. A status that contains
                                    // both "고정" and "RTK" matches the first branch and is shown
                                    // green. Only statuses with "RTK" but without "고정" turn
                                    // yellow, and anything else stays white.
                                    ntripStatus.value.contains("고정") -> Color.Green
                                    ntripStatus.value.contains("RTK") -> Color.Yellow
                                    else -> Color.White
                                }
                                Text(
                                    text = ntripStatus.value,
                                    color = fixColor,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.End
                                )
                            }

                            val dest = destination.value
                            if (dest != null) {
                                // `distanceTo` gives metres between the current fix and the
                                // destination. It is formatted with 2 decimals in the line below.
                                val distance = loc.distanceTo(dest.location)
                                // `bearingTo` can return negative degrees, and adding 360 before
                                // the modulo maps the result into 0–360. Example: -90 becomes 270,
                                // while 45 becomes 405 % 360 = 45.
                                val bearing = (loc.bearingTo(dest.location) + 360f) % 360f
                                val direction = degreesToCardinalDirection(bearing)
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.Center,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The destination text takes the weighted remaining width, so
                                    // the AR button keeps its fixed 32 dp height and padding at
                                    // the right end of the row.
                                    Text(
                                        text = "목적지: " + dest.name + " - " +
                                            String.format("%.2f", distance) + "m, " + direction,
                                        modifier = Modifier.weight(1f),
                                        color = Color.Cyan,
                                        textAlign = TextAlign.Center
                                    )
                                    // Captures the current `dest` for this composition. The button
                                    // passes the state object rather than a value, so `openArView`
                                    // reads the latest location at tap time.
                                    Button(
                                        onClick = { openArView(context, currentLocation, dest) },
                                        modifier = Modifier
                                            .padding(start = 8.dp)
                                            .height(32.dp),
                                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF00AAFF)),
                                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                                    ) {
                                        Text("AR")
                                    }
                                }
                            }
                        }
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // In explore mode the left side shows the explored map centre in place of the
                    // project name. If `exploreLocation` is still null, nothing is drawn there.
                    if (isExploring.value) {
                        val ll = exploreLocation.value
                        if (ll != null) {
                            val exploreText = if (epsgCode.value == "4326") {
                                String.format(Locale.US, "Lat: %.7f,\nLon: %.7f", ll.latitude, ll.longitude)
                            } else {
                                // A temporary `Location` is built only so that
                                // `transformCoordinates` can be reused. Unlike the status bar,
                                // this result is not remembered and is recomputed on every
                                // recomposition.
                                val exploreLoc = Location("").apply {
                                    latitude = ll.latitude
                                    longitude = ll.longitude
                                }
                                // If the transform fails here, the text becomes empty instead of
                                // falling back to latitude and longitude as the status bar does.
                                exploreLoc.transformCoordinates(epsgCode.value)?.let {
                                    String.format(Locale.US, "X: %.3f,\nY: %.3f", it.x, it.y)
                                } ?: ""
                            }
                            Text(
                                text = exploreText,
                                modifier = Modifier
                                    .background(Color.Black.copy(alpha = 0.5f))
                                    .padding(horizontal = 4.dp),
                                color = Color.White,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    } else {
                        Text(
                            text = "프로젝트: " + projectName.value,
                            modifier = Modifier
                                .background(Color.Black.copy(alpha = 0.5f))
                                .padding(horizontal = 4.dp),
                            color = Color.Yellow,
                            fontSize = 12.sp
                        )
                    }

                    Column(
                        modifier = Modifier.padding(16.dp),
                        horizontalAlignment = Alignment.End
                    ) {
                        // The same button toggles the bottom menu, and its icon shows Close while
                        // the menu is open and Menu while it is closed.
                        Button(
                            onClick = { showMenu.value = !showMenu.value },
                            modifier = Modifier.height(40.dp),
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                        ) {
                            Icon(
                                imageVector = if (showMenu.value) Icons.Default.Close else Icons.Default.Menu,
                                contentDescription = null
                            )
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                        // "T" counts all track points, the previous track plus the one currently
                        // recording, and "P" is the number of POIs. Example: 120 previous and 35
                        // recording points with 4 POIs show "T:155" and "P:4".
                        Text(
                            text = "T:" + (previousTrack.value.size + recordingTrack.value.size) +
                                "\nP:" + poiList.value.size,
                            modifier = Modifier
                                .background(Color.Black.copy(alpha = 0.5f))
                                .padding(horizontal = 4.dp),
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.End
                        )
                    }
                }
            }

            // This column is anchored at the centre right and pushed 84 dp down, with 8 dp between
            // buttons.
            Column(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(16.dp)
                    .offset(y = 84.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                val iconModifier = Modifier.size(36.dp)

                // The point to add is chosen first, then routed by mode. Polyline drawing takes
                // priority over polygon drawing, and with neither active the POI type dialog
                // opens. The button is enabled only while a GPS fix exists, even in explore mode
                // where the fix itself is not used.
                IconButton(
                    onClick = {
                        // While exploring, the point comes from the explore cursor instead of GPS
                        val locationToSave = if (isExploring.value) {
                            // An explored point becomes a synthetic `Location` with only latitude,
                            // longitude and the current time set. Altitude, accuracy and bearing
                            // keep their defaults.
                            exploreLocation.value?.let { ll ->
                                Location("explored").apply {
                                    latitude = ll.latitude
                                    longitude = ll.longitude
                                    time = System.currentTimeMillis()
                                }
                            }
                        } else {
                            currentLocation.value
                        }
                        if (locationToSave != null) {
                            // `poiLocationToAdd` is set in every branch, so the follow-up dialogs
                            // can read the point regardless of which one opens.
                            poiLocationToAdd.value = locationToSave
                            if (isDrawingPolyline.value) {
                                // A new list is built with `+` and assigned, rather than mutated
                                // in place, so the state sees a new value and the map redraws the
                                // line.
                                drawingPolylinePoints.value = drawingPolylinePoints.value + locationToSave
                                showPolylineActionDialog.value = true
                            } else if (isDrawingPolygon.value) {
                                drawingPolygonPoints.value = drawingPolygonPoints.value + locationToSave
                                showPolygonActionDialog.value = true
                            } else {
                                showPoiTypeSelectionDialog.value = true
                            }
                        }
                    },
                    enabled = currentLocation.value != null
                ) {
                    // The icon mirrors the routing order of the handler above: Edit for polyline,
                    // Create for polygon, Add for a POI.
                    Icon(
                        imageVector = when {
                            isDrawingPolyline.value -> Icons.Default.Edit
                            isDrawingPolygon.value -> Icons.Default.Create
                            else -> Icons.Default.Add
                        },
                        contentDescription = null,
                        modifier = iconModifier
                    )
                }

                // While recording, this button does not stop anything directly. It only opens the
                // stop-confirmation dialog.
                if (isRecording.value) {
                    IconButton(onClick = { showStopRecordingDialog.value = true }) {
                        Icon(Icons.Default.Close, contentDescription = null, modifier = iconModifier, tint = Color.Red)
                    }
                } else {
                    // Starting a recording first appends the unfinished points to `previousTrack`
                    // and then clears `recordingTrack`, so no points are lost between sessions. It
                    // also resets `lastRecordingTime` to 0 before recording begins. Example: 50
                    // previous and 10 leftover points become 60 previous and 0 recording.
                    IconButton(onClick = {
                        previousTrack.value = previousTrack.value + recordingTrack.value
                        recordingTrack.value = emptyList()
                        isRecording.value = true
                        lastRecordingTime.value = 0L
                    }) {
                        Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = iconModifier)
                    }
                }

                // Incrementing the trigger gives the map a new value on every tap, even when the
                // location itself is unchanged. Explore mode is also switched off, so the
                // coordinate row returns to the project name.
                IconButton(
                    onClick = {
                        centerOnGpsTrigger.value = centerOnGpsTrigger.value + 1
                        isExploring.value = false
                    },
                    enabled = currentLocation.value != null
                ) {
                    Icon(Icons.Default.LocationOn, contentDescription = null, modifier = iconModifier)
                }

                IconButton(onClick = { showAboutDialog.value = true }) {
                    Icon(Icons.Default.Info, contentDescription = null, modifier = iconModifier)
                }

                IconButton(onClick = { showAltitudeProfileDialog.value = true }) {
                    Icon(Icons.Default.KeyboardArrowUp, contentDescription = null, modifier = iconModifier)
                }

                IconButton(onClick = { showPoiSelectionDialog.value = true }) {
                    Icon(Icons.Default.Place, contentDescription = null, modifier = iconModifier)
                }
            }

            // Drawn last, the menu is layered above everything else at the bottom. Each of its
            // buttons only sets a flag or launches a picker, and the menu stays open after a tap.
            if (showMenu.value) {
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .background(Color.Black.copy(alpha = 0.5f))
                ) {
                    val menuIconModifier = Modifier.size(36.dp)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.SpaceAround,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        IconButton(onClick = { showLoadMenu.value = true }) {
                            Icon(Icons.Default.List, contentDescription = null, modifier = menuIconModifier)
                        }
                        IconButton(onClick = { showSaveDialog.value = true }) {
                            Icon(Icons.Default.Done, contentDescription = null, modifier = menuIconModifier)
                        }
                        IconButton(onClick = { showOpenFileActionsDialog.value = true }) {
                            Icon(Icons.Default.Edit, contentDescription = null, modifier = menuIconModifier)
                        }
                        // Launches `themeLauncher` with the XML MIME types as input. The picked
                        // theme comes back through that launcher and not through this handler.
                        IconButton(onClick = { themeLauncher.launch(arrayOf("application/xml", "text/xml")) }) {
                            Icon(Icons.Default.Face, contentDescription = null, modifier = menuIconModifier)
                        }
                        IconButton(onClick = { showDeleteOptionsDialog.value = true }) {
                            Icon(Icons.Default.Delete, contentDescription = null, modifier = menuIconModifier)
                        }
                        IconButton(onClick = { showSettingsDialog.value = true }) {
                            Icon(Icons.Default.Settings, contentDescription = null, modifier = menuIconModifier)
                        }
                    }
                }
            }
        }
    }

    // Hands the latest fix, if there is one, to `ARLocationManager` before the activity starts,
    // then passes the target coordinates as double extras and the name as a string. A null current
    // location skips only the update, and the AR activity is still launched.
    private fun openArView(context: Context, currentLocation: MutableState<Location?>, dest: PoiPoint) {
        currentLocation.value?.let { ARLocationManager.updateLocation(it) }

        val intent = Intent(context,
            com.example.ar_goto.MainActivity::class.java)
        intent.putExtra("TARGET_LAT", dest.location.latitude)
        intent.putExtra("TARGET_LNG", dest.location.longitude)
        intent.putExtra("TARGET_NAME", dest.name)
        context.startActivity(intent)
    }

}
