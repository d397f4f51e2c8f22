/*
 * Hosts a Mapsforge MapView inside Compose and keeps its overlay layers in step with the caller's
 * location, tracks, POIs, drawing points and reference shapes, with a compass drawn above it. The
 * MapView and every overlay object are created once with remember. Keyed LaunchedEffect blocks
 * then clear and refill point lists, swap whole layer groups, toggle visibility and call
 * postInvalidate. A map reload removes the tile layers and closes the handles in openMapHandles
 * before loadMapLayers builds new ones on the IO dispatcher, and dispose closes that same list
 * again. The file helpers open a .map through a file descriptor or fall back to a size-checked
 * local copy, and the create* helpers build the paints, bitmaps and overlay objects.
 */
package com.example.mapnavigation

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.location.Location
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.mapsforge.core.graphics.Style
import org.mapsforge.core.model.LatLong
import org.mapsforge.map.android.graphics.AndroidBitmap
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.android.rendertheme.ContentRenderTheme
import org.mapsforge.map.android.util.AndroidUtil
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.Layer
import org.mapsforge.map.layer.download.TileDownloadLayer
import org.mapsforge.map.layer.overlay.Circle
import org.mapsforge.map.layer.overlay.Marker
import org.mapsforge.map.layer.overlay.Polygon
import org.mapsforge.map.layer.overlay.Polyline
import org.mapsforge.map.layer.renderer.TileRendererLayer
import org.mapsforge.map.model.common.Observer
import org.mapsforge.map.reader.MapFile
import org.mapsforge.map.rendertheme.InternalRenderTheme

// 이 줌 미만에서만 현위치 커서 마커를 표시
private const val PRECISION_CURSOR_MIN_ZOOM = 20

// 커서 비트맵 스타일 상수 — 줌 레벨과 무관한 고정 픽셀 크기
private const val CURSOR_BITMAP_SIZE = 104     // 비트맵 한 변(px)
/**
 * With the 104 px bitmap the centre is at 52, so a pointer tip sits at y = 52 − 40 = 12 px,
 * leaving room for the 4 px outline inside the bitmap.
 */
private const val CURSOR_POINTER_RADIUS = 40f  // 삼각/화살 커서 center→꼭짓점 거리(px)
private const val CURSOR_DOT_RADIUS = 22f      // 원 커서 채운 원 반경(px)
private const val CURSOR_CROSS_ARM = 19f       // 십자 커서 한쪽 팔 길이(px)
// 회전 커서 비트맵은 이 각도(°) 단위로만 다시 그린다 (360° ÷ 10° = 36버킷)
private const val CURSOR_BEARING_STEP = 10

/**
 * Every coordinate drawn on the map, whether location, tracks, POIs, drawings or reference shapes,
 * is passed through offset(mapOffsetX, mapOffsetY) before use, so changing either offset re-runs
 * each effect that draws points. The caller owns all data; this composable only mirrors it into
 * the layers of one long-lived MapView.
 */
@Composable
fun MapViewContainer(
    modifier: Modifier = Modifier,
    mapUri: Uri?,
    themeUri: Uri?,
    mapType: MapType,
    currentLocation: Location?,
    centerOnGpsTrigger: Int,
    previousTrackPoints: List<LatLong>,
    recordingTrackPoints: List<LatLong>,
    poiPoints: List<PoiPoint>,
    destination: PoiPoint?,
    phoneBearing: Float,
    gpsBearing: Float,
    mapOffsetX: Float, // m
    mapOffsetY: Float, // m
    // 미리보기 탐색 모드: 현위치 커서 숨김, 화면 중앙 빨간 십자선 표시
    isExploring: Boolean,
    exploreLocation: LatLong?,
    // 단일 손가락 드래그 중 지도 중심 변경 콜백
    onMapCenterChanged: (LatLong) -> Unit,
    // 참고 DXF(가이드) 선/면 — 맵 오프셋 적용
    referenceLines: List<StyledPolyline>,
    referencePolygons: List<StyledPolygon>,
    dxfLines: List<List<LatLong>> = emptyList(),
    dxfPolygons: List<List<LatLong>> = emptyList(),
    // 그리기 중인 폴리라인 / 다각형 꼭짓점 — 폴리라인이 비어 있으면 다각형 꼭짓점을 표시
    drawingPolylinePoints: List<LatLong> = emptyList(),
    drawingPolygonPoints: List<LatLong> = emptyList(),
    // 저장된 사용자 다각형(반투명 채움 + 외곽선, 맵 오프셋 적용) — 빈 목록이면 아무것도 추가 안 함
    userPolygons: List<List<LatLong>> = emptyList(),
    // 현위치 커서 모양 — 회전형이면 gpsBearing에 맞춰 회전
    cursorShape: CursorShape = CursorShape.DOT,
    // 로컬 MBTiles 파일 경로 (null이면 MBTiles 아님)
    mbtilesPath: String? = null
) {
    // Used to build the MapView, to draw the POI marker bitmaps and to pass to loadMapLayers.
    val context = LocalContext.current
    // Latches after the first non-null fix so the jump-and-zoom-17 happens once; later fixes are
    // handled by the margin-based recentering in the tracking effect.
    var isFirstLocationFixed by remember { mutableStateOf(false) }

    // 색상별로 Polyline을 미리 생성해두고 latLongs 리스트만 업데이트함
    
    // MapView를 한 번만 생성하고 재사용
    val mapView = remember {
        // Built inside remember, so recompositions reuse the same view, touch listener and layer
        // list; zoomLevelMax 28 lets the user zoom past PRECISION_CURSOR_MIN_ZOOM, where the
        // cursor marker hides.
        MapView(context).apply {
            isClickable = true
            setBuiltInZoomControls(true)
            mapScaleBar.isVisible = true
            // 최대 줌 28
            model.mapViewPosition.zoomLevelMax = 28

            // 초기 위치 및 줌 설정 (서울시청 좌표)
            model.mapViewPosition.zoomLevel = 10
            // This is only the starting view before any location arrives; the first fix replaces
            // it.
            model.mapViewPosition.center = LatLong(37.5665, 126.9780)

            // 터치 리스너: 단일 손가락 드래그 중에만 위치 업데이트 (두 손가락 제스처 무시)
            val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
            // These locals are captured by the listener lambda and live as long as the view,
            // holding the gesture state between events.
            var downX = 0f; var downY = 0f
            var isDragging = false; var isPinching = false

            // The listener only observes: it reports the map centre to the caller and returns
            // false, so Mapsforge still pans and zooms on the same events.
            setOnTouchListener { _, event ->
                when (event.actionMasked) {
                    // Each new gesture starts undecided: neither dragging nor pinching.
                    MotionEvent.ACTION_DOWN -> {
                        downX = event.x; downY = event.y
                        isDragging = false; isPinching = false
                    }
                    // Once a second finger touches, the whole gesture stays marked as a pinch
                    // until UP or CANCEL, so moves by the remaining finger after one lifts are not
                    // reported either.
                    MotionEvent.ACTION_POINTER_DOWN -> {
                        isPinching = true; isDragging = false
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // 두 손가락 이상이거나 이미 핀치로 판정된 경우 드래그 무시
                        if (!isPinching && event.pointerCount == 1) {
                            val dx = event.x - downX; val dy = event.y - downY
                            // isDragging latches once the finger has moved farther than touchSlop
                            // from the down point. With slop 24 px, a move of (15, 20) gives
                            // distance 25 and starts the drag, and later small moves keep
                            // reporting.
                            if (isDragging || sqrt((dx * dx + dy * dy).toDouble()) > touchSlop) {
                                isDragging = true
                                // Reads the centre from the shared model rather than computing it
                                // from the touch delta.
                                onMapCenterChanged(model.mapViewPosition.center)
                            }
                        }
                    }
                    // Resets both flags so the next ACTION_DOWN starts clean even after a
                    // cancelled gesture.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        isDragging = false; isPinching = false
                    }
                }
                false // Mapsforge 자체 제스처 처리 계속 진행
            }
        }
    }

    // 위치 고정용 LaunchedEffect
    LaunchedEffect(currentLocation) {
        // Runs only for the first non-null fix and never while exploring; the flag is set outside
        // post, so a rerun before the posted block executes does not queue a second jump.
        if (currentLocation != null && !isFirstLocationFixed && !isExploring) {
            // 초기 위치로 이동 시에도 오프셋 적용
            val rawPos = LatLong(currentLocation.latitude, currentLocation.longitude).offset(mapOffsetX, mapOffsetY)
            
            // 초기 위치 설정 시에는 뷰가 있는 상태에서 처리
            mapView.post {
                // Posted to the view's queue so width and height can be read from the view; with a
                // zero size it falls back to centring on the point itself.
                val projection = mapView.mapViewProjection
                if (mapView.width > 0 && mapView.height > 0) {
                    // 현위치가 화면 높이 70% 지점에 오도록 지도 중심을 이동
                    val targetY = mapView.height * 0.7
                    val centerY = mapView.height / 2.0
                    val deltaY = targetY - centerY
                    
                    val mapPos = projection.toPixels(rawPos)
                    // fromPixels may return null, in which case the centre is left unchanged and
                    // only the zoom is applied.
                    val shiftedPos = projection.fromPixels(mapPos.x, mapPos.y - deltaY)
                    if (shiftedPos != null) mapView.model.mapViewPosition.center = shiftedPos
                } else {
                    mapView.model.mapViewPosition.center = rawPos
                }
                // Zoom is set after the centre, inside the same posted block.
                mapView.model.mapViewPosition.zoomLevel = 17
            }
            isFirstLocationFixed = true
        }
    }

    // 정밀 좌표 십자선 (빨간색)
    val precisionCrosshairH = remember { createPrecisionCrosshairPolyline() }
    // Two separate polylines form the horizontal and vertical arms; both start hidden and get two
    // points each in the tracking effect.
    val precisionCrosshairV = remember { createPrecisionCrosshairPolyline() }

    // 현위치 커서 마커 — 줌이 PRECISION_CURSOR_MIN_ZOOM 미만일 때 표시. 초기 비트맵은 DOT이며,
    // 이후 currentCursorKey 비교로 실제 모양·방위에 맞는 비트맵으로 교체한다.
    val currentCursorKey = remember { longArrayOf(cursorBitmapKey(CursorShape.DOT, 0)) }
    // Zero offsets centre the bitmap on the position; the marker starts hidden and is placed and
    // shown by the tracking effect.
    val fixedZoomCursorMarker = remember {
        Marker(null, createCursorBitmap(CursorShape.DOT, 0f), 0, 0).apply { isVisible = false }
    }

    // 이전 경로 (파란색, 굵게)
    val previousTrackPolyline = remember { createTrackPolyline(android.graphics.Color.BLUE, 12f) }

    // 기록한 경로 (빨간색, 굵게)
    val recordingTrackPolyline = remember { createTrackPolyline(android.graphics.Color.RED, 12f) }

    // 그리기 중인 폴리라인 (노란색, 굵게)
    val drawingPolyline = remember { createTrackPolyline(android.graphics.Color.YELLOW, 12f) }

    // 그리기 중 가이드 라인 — 마지막 점 → current location (점선)
    val drawingGuidanceLine = remember { createDashedPolyline(android.graphics.Color.YELLOW, 8f) }

    // 그리기 중 가이드 라인(다각형) — 시작점(첫 좌표) → current location (점선)
    val drawingPolygonGuidanceLineStart = remember { createDashedPolyline(android.graphics.Color.CYAN, 8f) }

    // POI 마커 (순번 + 이름)
    val poiMarkers = remember { mutableListOf<Marker>() }

    // 안내 라인 (시안 색상)
    val guidanceLine = remember { createGuidanceLine() }

    // 거리 가이드 원 (10cm / 50cm / 1m)
    val circle10cm = remember { createDistanceCircle(0.1, android.graphics.Color.RED, 5f) }
    // Radii are in metres (0.1, 0.5 and 1.0); all three rings follow the tracked position and are
    // hidden when there is none.
    val circle50cm = remember { createDistanceCircle(0.5, android.graphics.Color.CYAN, 2f) }
    val circle1m = remember { createDistanceCircle(1.0, android.graphics.Color.MAGENTA, 2f) }
    
    // 참고 DXF / 사용자 다각형 오버레이 레이어 목록
    val referenceLinePolylines = remember { mutableListOf<Polyline>() }
    // Each list is owned by one effect, which removes its layers from layerManager before clearing
    // the list, so no stale shape stays on the map after an update.
    val referencePolygonPolygons = remember { mutableListOf<Polygon>() }
    val dxfLinePolylines = remember { mutableListOf<Polyline>() }
    val dxfPolygonPolygons = remember { mutableListOf<Polygon>() }
    val userPolygonPolygons = remember { mutableListOf<Polygon>() }

    // 현재 줌 — MapViewPosition 변경을 관찰해 갱신
    var currentZoom by remember { mutableStateOf(mapView.model.mapViewPosition.zoomLevel.toInt()) }
    // 열린 지도 파일 핸들 — 재로딩 직전과 dispose 시 닫는다
    val openMapHandles = remember { mutableListOf<Closeable>() }
    // On leaving the composition the MapView is destroyed and any still-open map file streams are
    // closed.
    DisposableEffect(Unit) {
        onDispose {
            mapView.destroyAll()
            closeQuietly(openMapHandles)
        }
    }
    // onChange fires on every position change, including pans, but currentZoom is integer state;
    // assigning the same value does not recompose, so only whole-level zoom changes restart the
    // tracking effect.
    DisposableEffect(mapView) {
        val zoomObserver = object : Observer {
            override fun onChange() {
                currentZoom = mapView.model.mapViewPosition.zoomLevel.toInt()
            }
        }
        // The observer is removed in onDispose, so it never outlives this composable's use of the
        // model.
        mapView.model.mapViewPosition.addObserver(zoomObserver)
        onDispose {
            mapView.model.mapViewPosition.removeObserver(zoomObserver)
        }
    }

    // Map 변경 시 리로드
    LaunchedEffect(mapUri, themeUri, mapType, mbtilesPath) {
        // 1단계: 기존 타일 레이어 제거 및 자원 해제
        // 주의: DB 닫기와 레이어 파괴는 순서가 중요함. layerManager에서 먼저 제거.
        val layerManager = mapView.layerManager
        // Matching layers are collected first and removed afterwards, so the layer list is not
        // modified while it is being iterated.
        val layers = layerManager.layers
        val toRemove = mutableListOf<Layer>()
        
        // TileDownloadLayer/TileRendererLayer/MbtilesLayer (실제 타일 계열)만 제거
        layers.forEach { layer ->
            if (layer is TileRendererLayer || layer is TileDownloadLayer || layer is MbtilesLayer) {
                // Only tile layers are collected; overlays such as tracks, markers and shapes stay
                // in place across a reload.
                toRemove.add(layer)
            }
        }

        toRemove.forEach { layer ->
            layers.remove(layer)
            // onDestroy() 전에 데이터 스토어를 먼저 닫음 (예외 무시)
            if (layer is TileRendererLayer) {
                // A failure while closing the data store is swallowed, so onDestroy still runs and
                // the remaining layers are still removed.
                try { layer.mapDataStore.close() } catch (e: Exception) {}
            }
            layer.onDestroy()
        }
        // Streams from the previous load are closed only after their layers have been destroyed,
        // and the list is emptied for the new load to refill.
        closeQuietly(openMapHandles)

        // 2단계: 새 타일 레이어는 IO 스레드에서 구성하고, 뷰와의 상호작용은 메인 스레드에서 수행
        withContext(Dispatchers.IO) {
            // A change to any of the four keys cancels a running load and starts again from the
            // removal step. The loader gets the handle list and every overlay object created
            // above.
            loadMapLayers(
                context, mapType, mapView, mapUri, openMapHandles, themeUri, mbtilesPath,
                previousTrackPolyline, recordingTrackPolyline, drawingPolyline, drawingGuidanceLine,
                drawingPolygonGuidanceLineStart, guidanceLine, precisionCrosshairH, precisionCrosshairV,
                fixedZoomCursorMarker, circle10cm, circle50cm, circle1m, poiMarkers, dxfLinePolylines,
                dxfPolygonPolygons, referenceLinePolylines, referencePolygonPolygons, userPolygonPolygons
            )
        }
    }

    // GPS 이동 트리거
    LaunchedEffect(centerOnGpsTrigger) {
        // The initial trigger value 0 is ignored, and each new value recentres using the same 70%
        // rule as the first fix but keeps the current zoom. currentLocation is the value captured
        // when the effect launched.
        if (centerOnGpsTrigger > 0 && currentLocation != null) {
            val rawPos = LatLong(currentLocation.latitude, currentLocation.longitude).offset(mapOffsetX, mapOffsetY)
            val projection = mapView.mapViewProjection
            
            if (mapView.width > 0 && mapView.height > 0) {
                val targetY = mapView.height * 0.7
                val centerY = mapView.height / 2.0
                val deltaY = targetY - centerY
                
                val mapPos = projection.toPixels(rawPos)
                // If fromPixels returns null the centre is left unchanged.
                val shiftedPos = projection.fromPixels(mapPos.x, mapPos.y - deltaY)
                if (shiftedPos != null) mapView.model.mapViewPosition.center = shiftedPos
            } else {
                mapView.model.mapViewPosition.center = rawPos
            }
        }
    }

    // POI 데이터 변경/오프셋 변경 시 업데이트
    LaunchedEffect(poiPoints, mapOffsetX, mapOffsetY) {
        // 기존 마커 삭제
        poiMarkers.forEach { mapView.layerManager.layers.remove(it) }
        // Old markers are taken off the map before the list is cleared; otherwise they would stay
        // drawn with no way to remove them later.
        poiMarkers.clear()

        // 새 POI 마커 추가
        poiPoints.forEach { poi ->
            val rawLatLong = LatLong(poi.location.latitude, poi.location.longitude)
            // Both markers for a POI share this offset position; the text marker's own negative
            // vertical offset lifts it above the circle.
            val poiLatLong = rawLatLong.offset(mapOffsetX, mapOffsetY)
            
            // 순번 원형 마커
            val circleMarker = createPoiCircleMarker(context, poi.iconIndex)
            circleMarker.latLong = poiLatLong
            
            // POI 이름 마커 (음수 세로 오프셋으로 원형 마커 위쪽에 배치)
            val textMarker = createPoiTextMarker(context, poi.name)
            textMarker.latLong = poiLatLong
            
            poiMarkers.add(circleMarker)
            poiMarkers.add(textMarker)
            
            // The circle is added before the text, so the text is later in the layer list.
            mapView.layerManager.layers.add(circleMarker)
            mapView.layerManager.layers.add(textMarker)
        }
        // postInvalidate queues a redraw after all markers for the new list are in place.
        mapView.postInvalidate()
    }

    // 이전 경로 데이터 변경/오프셋 변경 시 업데이트
    LaunchedEffect(previousTrackPoints, mapOffsetX, mapOffsetY) {
        // The same polyline object stays in the layer list; only its points are replaced, so no
        // layer add or remove is needed.
        previousTrackPolyline.latLongs.clear()
        previousTrackPolyline.latLongs.addAll(previousTrackPoints.map { it.offset(mapOffsetX, mapOffsetY) })
        mapView.postInvalidate()
    }

    // DXF 오버레이 변경/오프셋 변경 시 업데이트 — 기존 레이어를 제거한 뒤 새로 채운다
    LaunchedEffect(dxfLines, dxfPolygons, mapOffsetX, mapOffsetY) {
        // Layers are removed before the lists are cleared so every previously added DXF shape
        // leaves the map.
        dxfLinePolylines.forEach { mapView.layerManager.layers.remove(it) }
        dxfPolygonPolygons.forEach { mapView.layerManager.layers.remove(it) }
        dxfLinePolylines.clear()
        dxfPolygonPolygons.clear()

        dxfLines.forEach { pts ->
            val p = createTrackPolyline(android.graphics.Color.GRAY, 3f)
            p.latLongs.addAll(pts.map { it.offset(mapOffsetX, mapOffsetY) })
            dxfLinePolylines.add(p)
            mapView.layerManager.layers.add(p)
        }
        // DXF polygons share a gray fill with alpha 50 of 255 and a gray 2 px outline, the default
        // stroke width.
        dxfPolygons.forEach { pts ->
            val poly = createReferencePolygon(
                pts.map { it.offset(mapOffsetX, mapOffsetY) },
                AndroidGraphicFactory.INSTANCE.createColor(50, 128, 128, 128),
                android.graphics.Color.GRAY
            )
            dxfPolygonPolygons.add(poly)
            mapView.layerManager.layers.add(poly)
        }
        mapView.postInvalidate()
    }

    // Reference shapes take colour and width from each item instead of fixed values, and use the
    // same remove-then-refill cycle.
    LaunchedEffect(referenceLines, referencePolygons, mapOffsetX, mapOffsetY) {
        referenceLinePolylines.forEach { mapView.layerManager.layers.remove(it) }
        referencePolygonPolygons.forEach { mapView.layerManager.layers.remove(it) }
        referenceLinePolylines.clear()
        referencePolygonPolygons.clear()

        referenceLines.forEach { line ->
            val p = createTrackPolyline(line.strokeColor, line.strokeWidth)
            p.latLongs.addAll(line.points.map { it.offset(mapOffsetX, mapOffsetY) })
            referenceLinePolylines.add(p)
            mapView.layerManager.layers.add(p)
        }
        referencePolygons.forEach { poly ->
            val p = createReferencePolygon(
                poly.points.map { it.offset(mapOffsetX, mapOffsetY) },
                poly.fillColor,
                poly.strokeColor,
                poly.strokeWidth
            )
            referencePolygonPolygons.add(p)
            mapView.layerManager.layers.add(p)
        }
        mapView.postInvalidate()
    }

    // 저장된 사용자 다각형 — 참고 오버레이와 동일한 remove+clear 갱신 방식, 맵 오프셋 적용
    LaunchedEffect(userPolygons, mapOffsetX, mapOffsetY) {
        // User polygons get a cyan fill with alpha 60 and a 6 px cyan outline.
        userPolygonPolygons.forEach { mapView.layerManager.layers.remove(it) }
        userPolygonPolygons.clear()

        userPolygons.forEach { pts ->
            val poly = createReferencePolygon(
                pts.map { it.offset(mapOffsetX, mapOffsetY) },
                AndroidGraphicFactory.INSTANCE.createColor(60, 0, 255, 255),
                android.graphics.Color.CYAN,
                strokeWidth = 6f
            )
            userPolygonPolygons.add(poly)
            mapView.layerManager.layers.add(poly)
        }
        mapView.postInvalidate()
    }

    // 위치 데이터(currentLocation, recordingTrackPoints, destination)가 변경되거나 오프셋이 변경될 때 업데이트
    // 현위치가 화면 목표 영역을 벗어나면 지도 중심을 다시 맞춘다
    LaunchedEffect(currentLocation, recordingTrackPoints, destination, mapOffsetX, mapOffsetY, isExploring, exploreLocation, currentZoom, drawingPolylinePoints, drawingPolygonPoints, cursorShape, gpsBearing) {
        // 1. 정밀 십자선 및 안내 라인 업데이트
        val trackingTarget = if (isExploring && exploreLocation != null) {
            // Target order: the explore location while exploring, else the GPS fix, else the last
            // recorded track point, else null.
            exploreLocation
        } else if (currentLocation != null) {
            LatLong(currentLocation.latitude, currentLocation.longitude)
        } else {
            recordingTrackPoints.lastOrNull()
        }
        
        // While exploring, every tracking overlay is hidden even though trackingTarget is set; the
        // target is still used for the drawing guide lines below.
        if (trackingTarget != null && !isExploring) {
            val offsetPos = trackingTarget.offset(mapOffsetX, mapOffsetY)
            
            // 현위치 실시간 추적 및 자동 이동 (탐색 중이 아닐 때만)
            val projection = mapView.mapViewProjection
            // Screen pixel position of the offset target, used both for the out-of-bounds test and
            // as the base point for recentering.
            val targetPixels = projection.toPixels(offsetPos)
            
            // 좌우 80px 여백, 목표 높이(70%) 기준 ±10% 범위를 벗어나면 재중심
            if (mapView.width > 0 && mapView.height > 0) {
                val targetY = mapView.height * 0.7
                val horizontalMargin = 80
                val verticalMargin = mapView.height * 0.1
                
                // Example: width 1080 and height 2000 keep x within 80..1000 and y within 1400 ±
                // 200, that is 1200..1600. Outside that box the map recentres.
                val isOut = targetPixels.x < horizontalMargin || targetPixels.x > mapView.width - horizontalMargin ||
                           abs(targetPixels.y - targetY) > verticalMargin
                
                if (isOut) {
                    val centerY = mapView.height / 2.0
                    val deltaY = targetY - centerY
                    
                    // Using the target's own x moves it to the horizontal centre, and shifting y
                    // by deltaY puts it back at 70% of the height.
                    val shiftedPos = projection.fromPixels(targetPixels.x, targetPixels.y - deltaY)
                    if (shiftedPos != null) mapView.model.mapViewPosition.center = shiftedPos
                }
            }

            // 가로/세로 각각 ±0.1 이동한 십자선 업데이트
            val hStart = offsetPos.offset(-0.1, 0.0)
            // Both arms span from −0.1 to +0.1 around the position along their own axis, through
            // the same offset function used for the map offset.
            val hEnd = offsetPos.offset(0.1, 0.0)
            precisionCrosshairH.latLongs.clear()
            precisionCrosshairH.latLongs.add(hStart)
            precisionCrosshairH.latLongs.add(hEnd)
            precisionCrosshairH.isVisible = true

            val vStart = offsetPos.offset(0.0, -0.1)
            val vEnd = offsetPos.offset(0.0, 0.1)
            precisionCrosshairV.latLongs.clear()
            precisionCrosshairV.latLongs.add(vStart)
            precisionCrosshairV.latLongs.add(vEnd)
            precisionCrosshairV.isVisible = true

            // 거리 가이드 원 업데이트
            circle10cm.setLatLong(offsetPos)
            circle50cm.setLatLong(offsetPos)
            circle1m.setLatLong(offsetPos)
            circle10cm.isVisible = true
            circle50cm.isVisible = true
            circle1m.isVisible = true

            // 회전형 커서는 gpsBearing을 10° 버킷으로 나눠, 버킷이나 모양이 바뀔 때만 비트맵을 다시 만든다
            val cursorBearingBucket = if (cursorShape.rotates) {
                ((gpsBearing % 360f + 360f) % 360f / CURSOR_BEARING_STEP).toInt() % (360 / CURSOR_BEARING_STEP)
            } else {
                0
            }
            // Worked bucket example: gpsBearing −15 wraps to 345, 345 / 10 = 34.5 truncates to 34,
            // and % 36 keeps it within 0..35. The key is ordinal × 1000 + bucket, so ordinal 2
            // gives 2034. Non-rotating shapes always use bucket 0.
            val wantedCursorKey = cursorBitmapKey(cursorShape, cursorBearingBucket)
            // A bitmap is rebuilt only when shape or bucket changes; bearing jitter inside one 10°
            // bucket reuses the current bitmap.
            if (currentCursorKey[0] != wantedCursorKey) {
                // The bitmap is drawn at the bucket's lower edge, so bucket 34 draws at 340°.
                fixedZoomCursorMarker.bitmap = createCursorBitmap(cursorShape, (cursorBearingBucket * CURSOR_BEARING_STEP).toFloat())
                currentCursorKey[0] = wantedCursorKey
            }
            fixedZoomCursorMarker.setLatLong(offsetPos)
            // At zoom 20 and above the marker hides while the crosshair and rings stay visible.
            fixedZoomCursorMarker.isVisible = currentZoom < PRECISION_CURSOR_MIN_ZOOM
        } else {
            // With no target, or while exploring, every tracking overlay is hidden but keeps its
            // last points.
            precisionCrosshairH.isVisible = false
            precisionCrosshairV.isVisible = false
            circle10cm.isVisible = false
            circle50cm.isVisible = false
            circle1m.isVisible = false
            fixedZoomCursorMarker.isVisible = false
        }

        // 2. 기록 경로 업데이트
        recordingTrackPolyline.latLongs.clear()
        // The recorded track is refilled on every run of this effect, not only when its points
        // change.
        recordingTrackPolyline.latLongs.addAll(recordingTrackPoints.map { it.offset(mapOffsetX, mapOffsetY) })

        // 2b. 그리기 중인 폴리라인 — 폴리라인 점이 없으면 다각형 꼭짓점 사용
        drawingPolyline.latLongs.clear()
        // Polyline points win; polygon vertices are drawn as the same yellow line only when there
        // are no polyline points.
        val drawingPoints = if (drawingPolylinePoints.isNotEmpty()) drawingPolylinePoints else drawingPolygonPoints
        drawingPolyline.latLongs.addAll(drawingPoints.map { it.offset(mapOffsetX, mapOffsetY) })
        // Both guide lines need at least one drawn point and a target, which may be the explore
        // location.
        if (drawingPoints.isNotEmpty() && trackingTarget != null) {
            // 가이드 라인 — 마지막 점 → current location
            val lastDrawingPoint = drawingPoints.last()
            drawingGuidanceLine.latLongs.clear()
            drawingGuidanceLine.latLongs.add(lastDrawingPoint.offset(mapOffsetX, mapOffsetY))
            drawingGuidanceLine.latLongs.add(trackingTarget.offset(mapOffsetX, mapOffsetY))
            drawingGuidanceLine.isVisible = true

            // 다각형 가이드 라인 — 첫 꼭짓점(시작점) → current location
            if (drawingPolygonPoints.isNotEmpty()) {
                val anchorPoint = drawingPolygonPoints.first()
                drawingPolygonGuidanceLineStart.latLongs.clear()
                drawingPolygonGuidanceLineStart.latLongs.add(anchorPoint.offset(mapOffsetX, mapOffsetY))
                drawingPolygonGuidanceLineStart.latLongs.add(trackingTarget.offset(mapOffsetX, mapOffsetY))
                drawingPolygonGuidanceLineStart.isVisible = true
            } else {
                drawingPolygonGuidanceLineStart.isVisible = false
            }
        } else {
            drawingGuidanceLine.isVisible = false
            drawingPolygonGuidanceLineStart.isVisible = false
        }

        // 3. 안내선 업데이트
        if (currentLocation != null && destination != null) {
            guidanceLine.latLongs.clear()
            guidanceLine.latLongs.add(
                LatLong(currentLocation.latitude, currentLocation.longitude).offset(mapOffsetX, mapOffsetY)
            )
            guidanceLine.latLongs.add(
                LatLong(destination.location.latitude, destination.location.longitude).offset(mapOffsetX, mapOffsetY)
            )
            guidanceLine.isVisible = true
        } else {
            guidanceLine.isVisible = false
        }
        
        // One redraw request covers all the overlay updates made in this run.
        mapView.postInvalidate()
    }

    // 나침반 각도 계산
    val destBearing = if (currentLocation != null && destination != null) {
        currentLocation.bearingTo(destination.location)
    } else null

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The factory returns the remembered MapView, so the same view instance is handed to
        // AndroidView.
        AndroidView(
            factory = { mapView },
            modifier = Modifier.fillMaxSize()
        )

        // 탐색 중 화면 중앙 십자선
        if (isExploring) {
            // The red cross is drawn in Compose over the map, not as a map layer, so it stays at
            // the screen centre while the map pans. Each arm is 20 dp.
            Canvas(modifier = Modifier.fillMaxSize()) {
                val cx = center.x
                val cy = center.y
                val r = 20.dp.toPx()
                drawLine(Color.Red, Offset(cx - r, cy), Offset(cx + r, cy), strokeWidth = 2.dp.toPx())
                drawLine(Color.Red, Offset(cx, cy - r), Offset(cx, cy + r), strokeWidth = 2.dp.toPx())
            }
        }

        // 나침반 뷰 (왼쪽 하단)
        CompassView(
            phoneBearing = phoneBearing,
            gpsBearing = gpsBearing,
            destinationBearing = destBearing,
            modifier = Modifier
                .size(100.dp)
                .align(Alignment.BottomStart)
                .offset(y = (-100).dp) // 하단에서 위로 100dp 올림
                .padding(start = 16.dp)
        )
    }
}

/**
 * 나침반 — 폰 방위만큼 눈금(N/E/S/W)을 회전하고, 그 위에 GPS 진행 방향(초록 삼각형)과
 * 목적지 방향(시안 선)을 그린다.
 */
@Composable
fun CompassView(
    phoneBearing: Float,
    gpsBearing: Float,
    destinationBearing: Float?,
    modifier: Modifier = Modifier
) {
    // Remembered so text measurement objects are reused across compass redraws.
    val textMeasurer = rememberTextMeasurer()
    Canvas(modifier = modifier) {
        // The dial fills the smaller side of the canvas, so a 100 dp square gives a 50 dp radius.
        val radius = size.minDimension / 2
        val center = Offset(size.width / 2, size.height / 2)

        drawCircle(color = Color.Black.copy(alpha = 0.5f), radius = radius, center = center)
        drawCircle(color = Color.White, radius = radius, center = center, style = Stroke(width = 2.dp.toPx()))

        // Rotating by −phoneBearing keeps N pointing north as the phone turns. Nested rotations
        // add, so the GPS triangle appears at gpsBearing − phoneBearing: phone 90 and GPS 90 put
        // it at the top.
        rotate(-phoneBearing, center) {
            listOf("N" to 0f, "E" to 90f, "S" to 180f, "W" to 270f).forEach { (label, angle) ->
                val rad = Math.toRadians(angle.toDouble() - 90).toFloat()
                // Labels sit 15 dp inside the rim.
                val x = center.x + cos(rad) * (radius - 15.dp.toPx())
                val y = center.y + sin(rad) * (radius - 15.dp.toPx())
                val style = TextStyle(
                    color = if (label == "N") Color.Red else Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                // The measured size is used to centre each label on its point; the label rotates
                // along with the canvas.
                val textSize = textMeasurer.measure(label, style).size
                drawText(
                    textMeasurer,
                    label,
                    Offset(x - textSize.width / 2, y - textSize.height / 2),
                    style
                )
            }

            // GPS 진행 방향
            rotate(gpsBearing, center) {
                // Triangle tip 10 dp inside the rim, base 25 dp in and 12 dp wide, pointing
                // outward along the rotated up direction.
                val path = Path().apply {
                    moveTo(center.x, center.y - radius + 10.dp.toPx())
                    lineTo(center.x - 6.dp.toPx(), center.y - radius + 25.dp.toPx())
                    lineTo(center.x + 6.dp.toPx(), center.y - radius + 25.dp.toPx())
                    close()
                }
                drawPath(path, Color.Green)
            }

            // 목적지 방향
            destinationBearing?.let { bearing ->
                rotate(bearing, center) {
                    // The line runs from the centre to the rim along the destination bearing,
                    // inside the same phone-bearing rotation.
                    drawLine(
                        Color.Cyan,
                        center,
                        Offset(center.x, center.y - radius),
                        strokeWidth = 3.dp.toPx()
                    )
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------
// 지도 파일 열기 / 로컬 복사 헬퍼
// ---------------------------------------------------------------------------

/**
 * 파일 디스크립터로 .map 파일을 직접 연다. 실패하면 앱 내부 저장소로 복사한 사본을 연다.
 * 직접 연 스트림은 [handles]에 등록되어 나중에 닫힌다.
 */
@Throws(IOException::class)
internal fun openMapDataStore(context: Context, mapUri: Uri, handles: MutableList<Closeable>): MapFile {
    // Any failure on the descriptor path, including a null descriptor or a MapFile constructor
    // error, ends in the copy fallback below. Only errors from the copy itself propagate to the
    // caller.
    try {
        val pfd = context.contentResolver.openFileDescriptor(mapUri, "r")
        if (pfd != null) {
            val input = ParcelFileDescriptor.AutoCloseInputStream(pfd)
            try {
                val mapFile = MapFile(input.channel)
                // The stream is registered only after MapFile accepted the channel; the channel
                // stays open while the map is in use and is closed later through closeQuietly.
                handles.add(input)
                return mapFile
            } catch (e: Exception) {
                // If MapFile cannot read the channel, the stream is closed here before rethrowing;
                // the outer catch then falls through to the copy.
                runCatching { input.close() }
                throw e
            }
        }
    } catch (e: Exception) {
        // The error is printed and not rethrown, so control reaches the copy fallback.
        e.printStackTrace()
    }
    // The fallback copy is named from the URI under prefix "map", and copies of other maps with
    // that prefix are deleted first.
    return MapFile(copyVerified(context, mapUri, context.localCopyFor(mapUri, "map", "map")))
}

/**
 * [uri]에 대응하는 내부 저장소 사본 경로. 같은 prefix/확장자의 다른 사본은 지운다.
 */
internal fun Context.localCopyFor(uri: Uri, prefix: String, ext: String): File {
    // The name depends only on the URI string's hashCode, so the same URI always maps to the same
    // file, which lets copyVerified reuse an earlier copy. Example: prefix "map" and ext "map"
    // give "map_<hash>.map".
    val name = "${prefix}_${uri.toString().hashCode()}.$ext"
    // Deletes every other file with the same prefix and extension, keeping at most one copy per
    // prefix. A null listing deletes nothing, and delete failures are ignored.
    filesDir.listFiles()
        ?.filter { it.name.startsWith("${prefix}_") && it.name.endsWith(".$ext") && it.name != name }
        ?.forEach { runCatching { it.delete() } }
    // The File is only a path; nothing is created here.
    return File(filesDir, name)
}

/**
 * [uri] 내용을 임시 파일로 복사한 뒤 크기를 확인하고 [target]으로 교체한다.
 * 이미 같은 크기의 사본이 있으면 그대로 쓴다.
 */
@Throws(IOException::class)
internal fun copyVerified(context: Context, uri: Uri, target: File): File {
    // −1 means the size is unknown; see querySize.
    val expected = querySize(context, uri)
    // An existing copy is reused only when the expected size is known and equal. With an unknown
    // size the file is always copied again.
    if (target.isFile && expected > 0L && target.length() == expected) {
        return target
    }
    // The copy goes to a sibling ".tmp" file, so the existing target is untouched until the new
    // copy has passed the size check.
    val tmp = File(target.parentFile, target.name + ".tmp")
    // openInputStream can return null, which is turned into an IOException here.
    val stream = context.contentResolver.openInputStream(uri)
        ?: throw IOException("지도 파일을 열 수 없습니다: $uri")
    stream.use { input ->
        FileOutputStream(tmp).use { output ->
            input.copyTo(output)
            output.flush()
            // sync pushes the bytes to storage before the size check and rename read the file.
            output.fd.sync()
        }
    }
    // The size check is skipped when the expected size is unknown; a mismatch deletes the temp
    // file and throws.
    if (expected > 0L && tmp.length() != expected) {
        val got = tmp.length()
        tmp.delete()
        throw IOException("지도 복사가 불완전합니다 ($got / $expected 바이트)")
    }
    // The old target is removed first so the rename does not meet an existing file; failing to
    // delete aborts the replacement.
    if (target.exists() && !target.delete()) {
        throw IOException("이전 지도 파일을 지울 수 없습니다")
    }
    // A failed rename throws and leaves the temp file in place.
    if (!tmp.renameTo(target)) {
        throw IOException("지도 파일 교체에 실패했습니다")
    }
    return target
}

// 콘텐츠 크기(바이트). 알 수 없으면 -1
private fun querySize(context: Context, uri: Uri): Long = try {
    // Reads the provider's "_size" column. A null cursor, no rows, a null value or any exception
    // all yield −1.
    context.contentResolver.query(uri, arrayOf("_size"), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else -1L
    } ?: -1L
} catch (e: Exception) {
    -1L
}

/**
 * Each close runs in runCatching, so one failing close does not stop the rest; clearing lets the
 * same list take the next load's handles.
 */
internal fun closeQuietly(handles: MutableList<Closeable>) {
    handles.forEach { runCatching { it.close() } }
    handles.clear()
}

// ---------------------------------------------------------------------------
// Mapsforge 오버레이 객체 생성 헬퍼
// ---------------------------------------------------------------------------

private fun createPrecisionCrosshairPolyline(): Polyline {
    // A red 3 px stroke that starts hidden; the tracking effect gives it points and shows it.
    val paint = AndroidGraphicFactory.INSTANCE.createPaint()
    paint.setStyle(Style.STROKE)
    paint.setStrokeWidth(3f)
    paint.setColor(android.graphics.Color.RED)
    return Polyline(paint, AndroidGraphicFactory.INSTANCE).apply { isVisible = false }
}

/**
 * 커서 비트맵 캐시 키 — 모양(ordinal)과 방위 버킷 조합.
 */
private fun cursorBitmapKey(shape: CursorShape, bearingBucket: Int): Long =
    shape.ordinal * 1000L + bearingBucket

/**
 * [shape]에 맞는 커서 비트맵 생성 — TRIANGLE/ARROW는 비트맵 중심을 기준으로 [bearingDeg]만큼 회전하고,
 * DOT/CROSS는 [bearingDeg]를 무시한다.
 */
private fun createCursorBitmap(shape: CursorShape, bearingDeg: Float): AndroidBitmap {
    // Draws on a square transparent ARGB_8888 bitmap whose centre (52, 52) is the anchor the
    // marker centres on the location.
    val size = CURSOR_BITMAP_SIZE
    val bmp = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bmp)
    val cx = size / 2f
    val cy = size / 2f

    val fillPaint = android.graphics.Paint().apply {
        // Opaque red; the high byte 0xFF is full alpha in ARGB.
        color = 0xFFFF0000.toInt()
        style = android.graphics.Paint.Style.FILL
        isAntiAlias = true
    }
    val strokePaint = android.graphics.Paint().apply {
        color = 0xFFFFFFFF.toInt()
        style = android.graphics.Paint.Style.STROKE
        strokeWidth = 3f
        isAntiAlias = true
    }

    when (shape) {
        CursorShape.DOT -> {
            canvas.drawCircle(cx, cy, CURSOR_DOT_RADIUS, fillPaint)
            // The white 3 px ring at radius 20.5 covers about 19..22 px, sitting on the edge of
            // the red disc.
            canvas.drawCircle(cx, cy, CURSOR_DOT_RADIUS - 1.5f, strokePaint)
        }
        CursorShape.TRIANGLE, CursorShape.ARROW -> {
            // Pointer shapes use a 4 px white outline instead of 3.
            strokePaint.strokeWidth = 4f
            val r = CURSOR_POINTER_RADIUS
            val path = android.graphics.Path()
            if (shape == CursorShape.TRIANGLE) {
                // 뾰족한 삼각형
                path.moveTo(cx, cy - r)
                // Triangle with r = 40: tip (52, 12), base corners (52 ± 32, 80.8).
                path.lineTo(cx + r * 0.80f, cy + r * 0.72f)
                path.lineTo(cx - r * 0.80f, cy + r * 0.72f)
            } else {
                // 중심 아래(0.30r) 절취점으로 모이는 V자 화살표
                path.moveTo(cx, cy - r)
                // Arrow with r = 40: tip (52, 12), wings (52 ± 31.2, 86), notch (52, 64), so the
                // two wings meet below the centre.
                path.lineTo(cx + r * 0.78f, cy + r * 0.85f)
                path.lineTo(cx, cy + r * 0.30f)
                path.lineTo(cx - r * 0.78f, cy + r * 0.85f)
            }
            path.close()
            // save and restore limit the rotation to the path drawing; rotating about the centre
            // keeps the shape inside the bitmap.
            canvas.save()
            // Android canvas rotation is clockwise for positive degrees on its y-down axis,
            // matching compass bearings.
            canvas.rotate(bearingDeg, cx, cy)
            canvas.drawPath(path, fillPaint)
            canvas.drawPath(path, strokePaint)
            canvas.restore()
        }
        CursorShape.CROSS -> {
            // 흰색 굵은 선 위에 빨간 선을 덧그려 어두운 배경에서도 잘 보이게 한다
            val crossR = CURSOR_CROSS_ARM
            val outlinePaint = android.graphics.Paint().apply {
                color = 0xFFFFFFFF.toInt()
                style = android.graphics.Paint.Style.STROKE
                strokeWidth = 9f
                isAntiAlias = true
                strokeCap = android.graphics.Paint.Cap.ROUND
            }
            val fillStripePaint = android.graphics.Paint().apply {
                color = 0xFFFF0000.toInt()
                style = android.graphics.Paint.Style.STROKE
                strokeWidth = 5f
                isAntiAlias = true
                strokeCap = android.graphics.Paint.Cap.ROUND
            }
            // White 9 px first and then red 5 px on top, leaving a 2 px white edge on each side of
            // the red stroke.
            for (p in listOf(outlinePaint, fillStripePaint)) {
                canvas.drawLine(cx - crossR, cy, cx + crossR, cy, p)
                canvas.drawLine(cx, cy - crossR, cx, cy + crossR, p)
            }
        }
    }

    // Wraps the platform bitmap in Mapsforge's type for use by Marker.
    return AndroidBitmap(bmp)
}

/**
 * Shared by the tracks, the drawing line and DXF and reference lines; unlike the dashed and
 * crosshair lines it starts visible.
 */
private fun createTrackPolyline(color: Int, strokeWidth: Float): Polyline {
    val paint = AndroidGraphicFactory.INSTANCE.createPaint()
    paint.setStyle(Style.STROKE)
    paint.setStrokeWidth(strokeWidth)
    paint.setColor(color)
    return Polyline(paint, AndroidGraphicFactory.INSTANCE)
}

private fun createDashedPolyline(color: Int, strokeWidth: Float): Polyline {
    val paint = AndroidGraphicFactory.INSTANCE.createPaint()
    paint.setStyle(Style.STROKE)
    paint.setStrokeWidth(strokeWidth)
    paint.setColor(color)
    // 20 px dashes with 20 px gaps; the line stays hidden until a drawing guide is computed.
    paint.setDashPathEffect(floatArrayOf(20f, 20f))
    return Polyline(paint, AndroidGraphicFactory.INSTANCE).apply { isVisible = false }
}

/**
 * 채움 + 외곽선 Polygon 생성.
 */
private fun createReferencePolygon(points: List<LatLong>, fillColor: Int, strokeColor: Int, strokeWidth: Float = 2f): Polygon {
    // The stroke width defaults to 2 when a caller omits it.
    val fillPaint = AndroidGraphicFactory.INSTANCE.createPaint().apply {
        setStyle(Style.FILL)
        setColor(fillColor)
    }
    val strokePaint = AndroidGraphicFactory.INSTANCE.createPaint().apply {
        setStyle(Style.STROKE)
        setColor(strokeColor)
        setStrokeWidth(strokeWidth)
    }
    return Polygon(fillPaint, strokePaint, AndroidGraphicFactory.INSTANCE).apply {
        // Points are set once here; callers rebuild these polygons instead of editing them.
        latLongs.addAll(points)
    }
}

/**
 * Starts visible but has no points until the tracking effect fills it or hides it.
 */
private fun createGuidanceLine(): Polyline {
    val paint = AndroidGraphicFactory.INSTANCE.createPaint()
    paint.setStyle(Style.STROKE)
    paint.setStrokeWidth(5f)
    paint.setColor(android.graphics.Color.CYAN)
    return Polyline(paint, AndroidGraphicFactory.INSTANCE)
}

/**
 * The fill is fully transparent (alpha 0), so only the ring is seen. The position is null until
 * setLatLong, and the radius is in metres.
 */
private fun createDistanceCircle(radius: Double, color: Int, strokeWidth: Float = 2f): Circle {
    val fillPaint = AndroidGraphicFactory.INSTANCE.createPaint().apply {
        setStyle(Style.FILL)
        setColor(AndroidGraphicFactory.INSTANCE.createColor(0, 0, 0, 0))
    }
    val strokePaint = AndroidGraphicFactory.INSTANCE.createPaint().apply {
        setStyle(Style.STROKE)
        setStrokeWidth(strokeWidth)
        setColor(color)
    }
    return Circle(null, radius.toFloat(), fillPaint, strokePaint)
}

private fun createPoiCircleMarker(context: Context, iconIndex: Int): Marker {
    // A 50 px bitmap, so the filled disc has radius 25.
    val size = 50
    val bitmap = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bitmap)
    val paint = android.graphics.Paint().apply {
        isAntiAlias = true
        color = android.graphics.Color.BLUE
        style = android.graphics.Paint.Style.FILL
    }
    canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
    paint.apply {
        color = android.graphics.Color.WHITE
        style = android.graphics.Paint.Style.STROKE
        strokeWidth = 3f
    }
    // The white ring at radius 23.5 with a 3 px stroke covers the disc's outer edge.
    canvas.drawCircle(size / 2f, size / 2f, size / 2f - 1.5f, paint)
    paint.apply {
        style = android.graphics.Paint.Style.FILL
        color = android.graphics.Color.WHITE
        textSize = 28f
        textAlign = android.graphics.Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    // Zero-padded to two digits: 3 gives "03", while 123 stays "123" and may crowd the 50 px
    // circle.
    val text = String.format("%02d", iconIndex)
    val xPos = size / 2f
    // Baseline = centre − (descent + ascent) / 2; ascent is negative, so this centres the glyphs
    // vertically on the circle.
    val yPos = (size / 2f) - ((paint.descent() + paint.ascent()) / 2f)
    canvas.drawText(text, xPos, yPos, paint)
    // Zero offsets centre the circle on the POI position.
    return Marker(null, AndroidBitmap(bitmap), 0, 0)
}

private fun createPoiTextMarker(context: Context, name: String): Marker {
    val textPaint = android.graphics.Paint().apply {
        color = android.graphics.Color.WHITE
        textSize = 35f
        isAntiAlias = true
        textAlign = android.graphics.Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    }
    val outlinePaint = android.graphics.Paint().apply {
        color = android.graphics.Color.BLACK
        textSize = 35f
        isAntiAlias = true
        textAlign = android.graphics.Paint.Align.CENTER
        style = android.graphics.Paint.Style.STROKE
        strokeWidth = 2f
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    }

    // 텍스트 영역 계산 (좌우·상하 여백 포함)
    // Marker는 비트맵 중심을 좌표에 맞추므로, 음수 Y 오프셋으로 원형 마커 위쪽에 배치
    val textBounds = Rect()
    // Bounds set the height and measureText sets the width, each with 20 px of padding, so even an
    // empty name yields a 20 × 20 bitmap.
    textPaint.getTextBounds(name, 0, name.length, textBounds)
    
    val textWidth = textPaint.measureText(name) + 20
    val textHeight = textBounds.height() + 20f
    
    // toInt truncates the fractional widths.
    val bitmap = android.graphics.Bitmap.createBitmap(textWidth.toInt(), textHeight.toInt(), android.graphics.Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bitmap)
    
    // 외곽선 (하단 정렬)
    canvas.drawText(name, textWidth / 2, textHeight - 10, outlinePaint)
    // 본문
    canvas.drawText(name, textWidth / 2, textHeight - 10, textPaint)
    
    // Example: a 60 px tall bitmap gets offset −60, so its centre sits 60 px above the point and
    // its bottom 30 px above it, which is 5 px clear of the top of the 50 px circle (radius 25).
    val bm = AndroidBitmap(bitmap)
    // x: 중앙(0), y: 비트맵 중심 - 30
    return Marker(null, bm, 0, -bm.height / 2 - 30)
}
