/*
 * Builds the base map layer for the chosen map type, then on the main thread puts it under every
 * other layer, sets the start position and zoom, and adds back any overlay layers that are
 * missing. The offline branch wraps a map data store and a render theme in a renderer layer. The
 * MBTiles branch opens a file layer and picks a start zoom. The online branches wrap a URL
 * template in a download layer. The position and zoom chosen inside the when block reach the
 * main-thread block through local vars copied into vals.
 */
package com.example.mapnavigation

import android.content.Context
import android.net.Uri
import java.io.Closeable
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.mapsforge.core.model.LatLong
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.android.util.AndroidUtil
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.datastore.MultiMapDataStore
import org.mapsforge.map.layer.Layer
import org.mapsforge.map.layer.download.TileDownloadLayer
import org.mapsforge.map.layer.overlay.Circle
import org.mapsforge.map.layer.overlay.Marker
import org.mapsforge.map.layer.overlay.Polygon
import org.mapsforge.map.layer.overlay.Polyline
import org.mapsforge.map.layer.renderer.TileRendererLayer
import org.mapsforge.map.rendertheme.ExternalRenderTheme
import org.mapsforge.map.rendertheme.InternalRenderTheme
import org.mapsforge.map.rendertheme.XmlRenderTheme

/**
 * Must be called from a coroutine. The part before withContext runs on the caller's dispatcher.
 * openMapHandles is only passed on to openMapDataStore, and nothing here closes those handles.
 */
internal suspend fun loadMapLayers(
    context: Context,
    mapType: MapType,
    mapView: MapView,
    mapUri: Uri?,
    openMapHandles: MutableList<Closeable>,
    themeUri: Uri?,
    mbtilesPath: String?,
    previousTrackPolyline: Polyline,
    recordingTrackPolyline: Polyline,
    drawingPolyline: Polyline,
    drawingGuidanceLine: Polyline,
    drawingPolygonGuidanceLineStart: Polyline,
    guidanceLine: Polyline,
    precisionCrosshairH: Polyline,
    precisionCrosshairV: Polyline,
    fixedZoomCursorMarker: Marker,
    circle10cm: Circle,
    circle50cm: Circle,
    circle1m: Circle,
    poiMarkers: List<Marker>,
    dxfLinePolylines: List<Polyline>,
    dxfPolygonPolygons: List<Polygon>,
    referenceLinePolylines: List<Polyline>,
    referencePolygonPolygons: List<Polygon>,
    userPolygonPolygons: List<Polygon>,
) {
    // Any exception but a cancellation is printed and swallowed, so the caller gets no error signal
    // and the map may be left without a base layer.
    try {
        // The cache name includes the map type name, so each type keeps its own tile cache:
        // mapcache-OFFLINE and mapcache-MBTILES never share tiles.
        val tileCache = AndroidUtil.createTileCache(
            context, "mapcache-${mapType.name}", mapView.model.displayModel.tileSize, 1f, 1.0
        )

        // 리소스 파일을 준비하고 지도 종류에 맞는 기본 레이어를 생성합니다.
        var offlineStartPos: LatLong? = null
        // Both stay null for the online types and whenever no file is given, so those cases keep
        // the current center and only get the zoom floor of 10 below.
        var offlineStartZoom: Byte? = null
        val newLayer: Layer? = when (mapType) {
            MapType.OFFLINE -> {
                if (mapUri != null) {
                    // runCatching hides any failure to delete current.map in the cache directory,
                    // so a missing file does not stop the load.
                    runCatching { File(context.cacheDir, "current.map").delete() }
                    val streamDataStore = openMapDataStore(context, mapUri, openMapHandles)

                    // If this is null, the main-thread block does not move the view and only
                    // applies the zoom floor.
                    offlineStartPos = streamDataStore.startPosition()

                    val renderTheme: XmlRenderTheme = if (themeUri != null) {
                        ExternalRenderTheme(
                            copyVerified(context, themeUri, context.localCopyFor(themeUri, "theme", "xml"))
                        )
                    } else {
                        InternalRenderTheme.DEFAULT
                    }
                    val multiMapDataStore = MultiMapDataStore(MultiMapDataStore.DataPolicy.RETURN_FIRST)
                    // The two false flags stop the multi store from taking this store's start zoom
                    // and position. The start position is applied by hand on the main thread
                    // instead.
                    multiMapDataStore.addMapDataStore(streamDataStore, false, false)

                    TileRendererLayer(tileCache, multiMapDataStore, mapView.model.mapViewPosition, AndroidGraphicFactory.INSTANCE).apply { 
                        setXmlRenderTheme(renderTheme) 
                    }
                } else null
            }
            MapType.MBTILES -> {
                if (mbtilesPath != null) {
                    // If open returns null, newLayer is null, so no base layer is added, but the
                    // overlays are still added back below.
                    MbtilesLayer.open(File(mbtilesPath))?.also { mbLayer ->
                        // 현재 지도 중심이 MBTiles 바운딩 박스 안에 있으면
                        // 파일 중심 대신 현재 위치를 유지한다.
                        val bbox = mbLayer.boundingBox
                        // Any exception while reading the center counts as having no current
                        // position, so the file's center is used.
                        val cur = try {
                            mapView.model.mapViewPosition.center
                        } catch (_: Exception) { null }
                        val inCurrentPosition = bbox != null && cur != null && bbox.contains(cur)

                        if (!inCurrentPosition) {
                            offlineStartPos = mbLayer.centerPosition
                        }
                        // The start zoom is set even when the current center is kept, but it is
                        // only applied when a start position was also set.
                        offlineStartZoom = MbtilesLayer.preferredZoom(mbLayer.minZoom, mbLayer.maxZoom)
                    }
                } else null
            }
            MapType.GOOGLE_SATELLITE -> {
                // Each online source takes a URL template with x, y and z placeholders and a zoom
                // range, here 0 to 20. The two sources below stop at 19.
                val source = OnlineMapSource("GoogleSat", "https://mt1.google.com/vt/lyrs=s&x={x}&y={y}&z={z}", 0, 20)
                TileDownloadLayer(tileCache, mapView.model.mapViewPosition, source, AndroidGraphicFactory.INSTANCE)
            }
            MapType.VWORLD_STREET -> {
                val source = OnlineMapSource("VworldStreet", "https://xdworld.vworld.kr/2d/Base/service/{z}/{x}/{y}.png", 0, 19)
                TileDownloadLayer(tileCache, mapView.model.mapViewPosition, source, AndroidGraphicFactory.INSTANCE)
            }
            MapType.VWORLD_SATELLITE -> {
                val source = OnlineMapSource("VworldSat", "https://xdworld.vworld.kr/2d/Satellite/service/{z}/{x}/{y}.jpeg", 0, 19)
                TileDownloadLayer(tileCache, mapView.model.mapViewPosition, source, AndroidGraphicFactory.INSTANCE)
            }
        }

        // 생성된 레이어와 시작 위치 정보를 메인 스레드로 전달하여 화면에 주입합니다.
        val startPos = offlineStartPos
        val startZoom = offlineStartZoom
        // Changes to the layer list and the view position are made only inside this main-thread
        // block.
        withContext(Dispatchers.Main) {
            // Index 0 puts the base layer under all overlays already on the map, so tracks and
            // markers stay drawn on top of it.
            newLayer?.let { layer ->
                mapView.layerManager.layers.add(0, layer)

                // 온라인 레이어는 start()를 호출해야 타일 다운로드(캐싱)를 시작합니다.
                if (layer is TileDownloadLayer) layer.start()

                // 저장된 시작 위치나 MBTiles 중심 좌표가 있다면 그 위치로 이동
                if (startPos != null) {
                    // A start position without a start zoom, as in the offline branch, gets zoom
                    // 17.
                    mapView.model.mapViewPosition.center = startPos
                    mapView.model.mapViewPosition.zoomLevel = startZoom ?: 17
                } else if (mapView.model.mapViewPosition.zoomLevel < 10) {
                    // 줌 레벨이 10 미만이면 10으로 설정
                    mapView.model.mapViewPosition.zoomLevel = 10
                }

                // 파일의 최대 줌(maxZoom)을 크게 넘어서면 타일을 찾을 수 없어 화면이 비어 보입니다.
                // 현재 줌이 데이터 범위를 벗어날 경우 가용 범위로 제한합니다.
                if (layer is MbtilesLayer) {
                    // This runs after the start zoom or the zoom floor has been set, so it also
                    // corrects a default of 17 or 10 that falls outside the file's range.
                    val currentZoom = mapView.model.mapViewPosition.zoomLevel.toInt()
                    // 최대 줌 + 4단계까지만 허용
                    if (currentZoom > layer.maxZoom + MbtilesLayer.MAX_OVERZOOM) {
                        // Example: with maxZoom 14, any zoom above 14 + MAX_OVERZOOM is set to
                        // exactly that sum, not to 14.
                        mapView.model.mapViewPosition.zoomLevel = (layer.maxZoom + MbtilesLayer.MAX_OVERZOOM).toByte()
                    } else if (currentZoom < layer.minZoom) {
                        mapView.model.mapViewPosition.zoomLevel = layer.minZoom.toByte()
                    }
                }
            }

            // 지도가 바뀌더라도 이전 궤적(previousTrackPolyline)과 주행 궤적 등 오버레이가 보존됨.
            listOf(
                previousTrackPolyline, recordingTrackPolyline, drawingPolyline, drawingGuidanceLine,
                drawingPolygonGuidanceLineStart,
                guidanceLine, precisionCrosshairH, precisionCrosshairV, fixedZoomCursorMarker,
                circle10cm, circle50cm, circle1m
            ).forEach { layer ->
                if (!mapView.layerManager.layers.contains(layer)) mapView.layerManager.layers.add(layer)
            }

            // POI(Marker)를 궤적·보조선 위에 추가
            poiMarkers.forEach { if (!mapView.layerManager.layers.contains(it)) mapView.layerManager.layers.add(it) }

            // 참조 도면(DXF 등)과 폴리곤 레이어를 그 위에 추가
            dxfLinePolylines.forEach { if (!mapView.layerManager.layers.contains(it)) mapView.layerManager.layers.add(it) }
            // The contains check stops a layer from being added twice when the function runs again
            // for a new map type. Layers already present keep their place in the list, and only
            // missing ones are added to the top.
            dxfPolygonPolygons.forEach { if (!mapView.layerManager.layers.contains(it)) mapView.layerManager.layers.add(it) }
            referenceLinePolylines.forEach { if (!mapView.layerManager.layers.contains(it)) mapView.layerManager.layers.add(it) }
            referencePolygonPolygons.forEach { if (!mapView.layerManager.layers.contains(it)) mapView.layerManager.layers.add(it) }
            // User polygons are added last, so any that are newly added draw above all other
            // overlays.
            userPolygonPolygons.forEach { if (!mapView.layerManager.layers.contains(it)) mapView.layerManager.layers.add(it) }
        }
    } catch (e: CancellationException) { throw e } catch (e: Exception) { e.printStackTrace() }
}
