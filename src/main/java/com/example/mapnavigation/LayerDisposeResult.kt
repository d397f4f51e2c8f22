package com.example.mapnavigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import java.io.Closeable
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.renderer.TileRendererLayer

private class LayerDisposeResult(
    private val scope: DisposableEffectScope,
    private val openMapHandles: MutableList<Closeable>,
    private val mapView: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        // Wrapped so that a failure while tearing down layers still lets the map file handles
        // below be released.
        runCatching {
            // Take all tile renderer layers off the manager, close their map data
            // stores and destroy them.
            val tileLayers =
                mapView.layerManager.layers.filterIsInstance<TileRendererLayer>()
            tileLayers.forEach { layer ->
                mapView.layerManager.layers.remove(layer)
                runCatching { layer.mapDataStore.close() }
                layer.onDestroy()
            }
        }
        // Release the open .map file handles.
        closeQuietly(openMapHandles)
    }
}
