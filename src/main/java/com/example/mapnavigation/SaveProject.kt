/*
 * Snapshots the current map project from Compose state holders and stored preferences into an
 * AppProject, serializes it to JSON with Gson and writes it to a content URI. Each Location is
 * flattened to a SerializableLocation of latitude, longitude, altitude, time, accuracy and bearing
 * before serialization. Success or failure is reported on the main thread through
 * notifyProjectSaved or notifySaveFailed, so the function never throws to its caller.
 */
package com.example.mapnavigation

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.google.gson.Gson

import java.io.FileNotFoundException
import java.io.OutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspending so the caller picks the dispatcher for the write; only the two notifications are
 * moved to the main thread.
 */
internal suspend fun saveProject(
    sharedPrefs: SharedPreferences,
    gson: Gson,
    context: Context,
    uri: Uri,
    previousTrackState: MutableState<List<Location>>,
    recordingTrackState: MutableState<List<Location>>,
    poiListState: MutableState<List<PoiPoint>>,
    userPolygonsState: MutableState<List<List<Location>>>,
    projectNameState: MutableState<String>,
    epsgCodeState: MutableState<String>,
    mapOffsetXState: MutableState<Float>,
    mapOffsetYState: MutableState<Float>,
    altitudeOffsetState: MutableState<Float>,
    isCalibrationEnabledState: MutableState<Boolean>,
    calOffsetXState: MutableState<Float>,
    calOffsetYState: MutableState<Float>,
    recordingIntervalState: MutableState<Float>,
    mapUriState: MutableState<Uri?>,
    themeUriState: MutableState<Uri?>,
    mapTypeState: MutableState<MapType>
) {
    try {
        // Previous and recording points are joined in that order into one list, e.g. 3 previous
        // plus 2 recorded give 5 entries with no marker of which points were being recorded.
        val allTracks = (previousTrackState.value + recordingTrackState.value).map {
            SerializableLocation(it.latitude, it.longitude, it.altitude, it.time, it.accuracy, it.bearing)
        }
        val allPois = poiListState.value.map {
            SerializablePoiPoint(
                it.name,
                SerializableLocation(it.location.latitude, it.location.longitude, it.location.altitude, it.location.time, it.location.accuracy, it.location.bearing),
                it.iconIndex
            )
        }
        // Each polygon keeps its own inner list, so polygon boundaries survive in the JSON.
        val allPolys = userPolygonsState.value.map { poly ->
            poly.map { SerializableLocation(it.latitude, it.longitude, it.altitude, it.time, it.accuracy, it.bearing) }
        }

        // NTRIP settings come from shared preferences rather than state; missing keys fall back to
        // an empty string, or 2101 for the port.
        val project = AppProject(
            name = projectNameState.value,
            epsgCode = epsgCodeState.value,
            mapOffsetX = mapOffsetXState.value,
            mapOffsetY = mapOffsetYState.value,
            altitudeOffset = altitudeOffsetState.value,
            isCalibrationEnabled = isCalibrationEnabledState.value,
            calOffsetX = calOffsetXState.value,
            calOffsetY = calOffsetYState.value,
            recordingInterval = recordingIntervalState.value,
            tracks = allTracks,
            pois = allPois,
            polygons = allPolys,
            mapUri = mapUriState.value?.toString(),
            themeUri = themeUriState.value?.toString(),
            ntripServer = sharedPrefs.getString("ntrip_server", ""),
            ntripPort = sharedPrefs.getString("ntrip_port", "2101"),
            ntripUser = sharedPrefs.getString("ntrip_user", ""),
            ntripPassword = sharedPrefs.getString("ntrip_password", ""),
            ntripMountpoint = sharedPrefs.getString("ntrip_mountpoint", ""),
            mapType = mapTypeState.value
        )

        val jsonString = gson.toJson(project)
        // A location that gives no stream is a failed save
        val outputStream: OutputStream = context.contentResolver.openOutputStream(uri) ?: throw FileNotFoundException("$uri")
        // use closes the stream even when the write throws; toByteArray encodes as UTF-8.
        outputStream.use { it.write(jsonString.toByteArray()) }

        withContext(Dispatchers.Main) {
            notifyProjectSaved(context)
        }
    } catch (e: Exception) {
        // Any Exception, including the FileNotFoundException above or a Gson failure, ends here
        // and is reported instead of rethrown.
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            notifySaveFailed(context, e)
        }
    }
}
