/*
 * Keeps a Compose state in step with the map view's zoom level, as an Int, whenever the observed
 * model reports a change.
 */
package com.example.mapnavigation

import androidx.compose.runtime.MutableState
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.model.common.Observer

internal class ZoomChangeObserver(
    private val mapView: MapView,
    private val currentZoom: MutableState<Int>,
) : Observer {
    override fun onChange() {
        currentZoom.value = mapView.model.mapViewPosition.zoomLevel.toInt()
    }
}
