/*
 * Compose effect cleanup that detaches the given observer from the map view's position model when
 * the effect leaves composition.
 */
package com.example.mapnavigation

import androidx.compose.runtime.DisposableEffectResult
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.model.common.Observer

private class ObserverDisposeResult(
    private val mapView: MapView,
    private val observer: Observer,
) : DisposableEffectResult {
    override fun dispose() {
        mapView.model.mapViewPosition.removeObserver(observer)
    }
}
