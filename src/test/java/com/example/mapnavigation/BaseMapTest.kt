/*
 * Drives MainActivity under Robolectric through the base map menu, then checks three things: which
 * layer sits first in the MapView's layer list, the latest toast, and the stored preferences.
 * Controls are reached by their position among clickable nodes. The file chooser is answered by
 * feeding a result to the activity started for result. waitFor polls because a map is not ready
 * right after the click. The cases cover MBTiles that is refused or accepted, a bad map file
 * followed by an online source, a map file with a custom theme, and dragging the map before adding
 * a POI.
 */
package com.example.mapnavigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import com.google.android.gms.location.LocationResult
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.Tile
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.Layers
import org.mapsforge.map.layer.download.TileDownloadLayer
import org.mapsforge.map.layer.download.tilesource.TileSource
import org.mapsforge.map.layer.overlay.Marker
import org.mapsforge.map.layer.renderer.TileRendererLayer
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BaseMapTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val prefs get() = rule.activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // 메뉴 버튼 → 아래 메뉴의 세 번째 아이콘(지도 선택) → label, 그리고 메뉴를 닫는다
    private fun choose(label: String) {
        // Index 1 among clickable nodes is taken as the menu button, so adding or reordering
        // clickable controls ahead of it shifts every lookup here.
        val menuButton = rule.onAllNodes(hasClickAction())[1]
        menuButton.performClick()
        val nodes = rule.onAllNodes(hasClickAction())
        // The index is counted from the end, so it depends only on the clickable nodes that follow
        // that icon.
        nodes[nodes.fetchSemanticsNodes().size - 4].performClick()
        rule.onNodeWithText(label).performClick()
        menuButton.performClick()
    }

    private fun pick(label: String, file: File) {
        choose(label)
        pickResult(file)
    }

    private fun pickResult(file: File) {
        val shadow = shadowOf(rule.activity)
        // Answers the chooser the activity started as if the user had picked the file: RESULT_OK
        // with the file's Uri as data.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun waitFor(done: () -> Boolean) {
        // At most 100 rounds with a 50 ms sleep each, so roughly 5 s plus idle waits pass before
        // the timeout error.
        repeat(100) {
            rule.waitForIdle()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    private fun View.mapView(): MapView? = this as? MapView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.mapView() }
    private fun layers(): Layers? = rule.activity.window.decorView.mapView()?.layerManager?.layers
    /**
     * The base map is taken to be layer 0, and this is null while the map has no layers.
     */
    private fun baseLayer() = layers()?.takeIf { it.size() > 0 }?.get(0)

    private val box = BoundingBox(35.1, 129.0, 35.2, 129.1)
    private fun showMapFile() = pick("지도 파일 열기", writeMapFile(
        File(rule.activity.cacheDir, "busan.map"), box.minLatitude, box.minLongitude, box.maxLatitude, box.maxLongitude
    )).also { waitFor { baseLayer() is TileRendererLayer } }

    /**
     * The calls differ only in name and format: the first case uses pbf to be refused and png to
     * be accepted, and the metadata declares zooms 1 to 2.
     */
    private fun mbtiles(name: String, format: String) = writeMbtiles(
        File(rule.activity.cacheDir, name),
        mapOf("name" to name, "format" to format, "minzoom" to "1", "maxzoom" to "2", "bounds" to "126,37,128,38"),
        listOf(Triple(1, 1, 1), Triple(2, 3, 2), Triple(2, 3, 1))
    )

    @Test
    fun rasterMbtilesBecomesTheBaseMapAndVectorIsRefused() {
        pick("MBTiles 가져오기", mbtiles("vector.mbtiles", "pbf"))
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("사용할 수 없는 MBTiles"))
        assertNull(prefs.getString("mbtiles_path", null))
        // A refused file saves no path, and the prompt to choose a map stays on screen.
        rule.onNodeWithText("지도를 선택해주세요.").assertExists()

        pick("MBTiles 가져오기", mbtiles("raster.mbtiles", "png"))
        waitFor { baseLayer() is MbtilesLayer }
        // The zoom range in the toast follows minzoom 1 and maxzoom 2 from the metadata.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("(줌 1~2)"))
        assertTrue(File(prefs.getString("mbtiles_path", null)!!).isFile)
        assertEquals("MBTILES", prefs.getString("map_type", null))
    }

    @Test
    fun nonMapFileLeavesNoBaseLayerAndOnlineTypeUsesItsTileUrl() {
        pick("지도 파일 열기", File(rule.activity.cacheDir, "bad.map").apply { writeText("not a map") })
        // A failed load gives no layer to wait for, so the wait keys on a map_ file appearing in
        // filesDir.
        waitFor { rule.activity.filesDir.list()!!.any { it.startsWith("map_") } }
        // Extra idle rounds let the failed load finish before the absence of tile layers is
        // asserted.
        repeat(5) { rule.waitForIdle(); Thread.sleep(50) }
        assertTrue(layers()!!.none { it is TileRendererLayer || it is TileDownloadLayer })
        assertEquals("OFFLINE", prefs.getString("map_type", null))

        // 타일 서버에 닿지 않도록 지도를 그리지 않는다
        rule.activity.window.decorView.mapView()!!.layerManager.pause()
        choose("Google 위성")
        waitFor { baseLayer() is TileDownloadLayer }
        // tileSource is private, so it is read by reflection.
        val source = TileDownloadLayer::class.java.getDeclaredField("tileSource").apply { isAccessible = true }.get(baseLayer())
        // Tile(5, 6, 7, 256) is tile x 5, y 6 at zoom 7, so the built URL must carry x=5&y=6&z=7.
        val url = (source as TileSource).getTileUrl(Tile(5, 6, 7, 256)).toString()
        assertTrue(url, url.contains("x=5&y=6&z=7"))
        assertEquals("GOOGLE_SATELLITE", prefs.getString("map_type", null))
    }

    @Test
    fun mapFileBecomesTheBaseMapAndThemeRebuildsIt() {
        showMapFile()
        val firstLayer = baseLayer()
        assertTrue(box.contains(rule.activity.window.decorView.mapView()!!.model.mapViewPosition.center))
        assertEquals(Uri.fromFile(File(rule.activity.cacheDir, "busan.map")).toString(), prefs.getString("map_uri", null))
        assertEquals("OFFLINE", prefs.getString("map_type", null))

        // 메뉴 → 네 번째 아이콘(테마)
        rule.onAllNodes(hasClickAction())[1].performClick()
        val nodes = rule.onAllNodes(hasClickAction())
        // Three clickable nodes from the end, one step after the map-choice icon that choose uses.
        nodes[nodes.fetchSemanticsNodes().size - 3].performClick()
        val theme = File(rule.activity.cacheDir, "theme.xml").apply {
            writeText("""<?xml version="1.0" encoding="UTF-8"?>
                <rendertheme xmlns="http://mapsforge.org/renderTheme" version="5" map-background="#123456">
                <rule e="way" k="*" v="*"><line stroke="#000000" stroke-width="1"/></rule></rendertheme>""")
        }
        pickResult(theme)
        // The layer must be a new instance, which shows that the theme change replaced the base
        // layer.
        waitFor { baseLayer() is TileRendererLayer && baseLayer() !== firstLayer }
        // map-background #123456 carries no alpha and reads back opaque as 0xff123456; get blocks
        // until the theme has been parsed.
        assertEquals(0xff123456.toInt(), (baseLayer() as TileRendererLayer).renderThemeFuture.get().mapBackground)
        assertEquals(Uri.fromFile(theme).toString(), prefs.getString("theme_uri", null))
    }

    @Test
    fun dragExploresTheMapCentreUntilTheLocationButton() {
        showMapFile()
        rule.activity.locationCallback!!.onLocationResult(LocationResult.create(listOf(Location("gps").apply {
            latitude = 35.15; longitude = 129.05; accuracy = 3f; time = 1L
        })))
        rule.waitForIdle()
        val mapView = rule.activity.window.decorView.mapView()!!
        // 한 손가락으로 천천히 끌고, 멈춘 뒤 손을 뗀다(플링 없음)
        rule.runOnUiThread {
            val t = SystemClock.uptimeMillis()
            val x = mapView.width / 2f; val y = mapView.height / 2f
            fun send(action: Int, dt: Long, dx: Float) =
                mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, action, x + dx, y, 0))
            send(MotionEvent.ACTION_DOWN, 0, 0f)
            // Five moves 20 ms apart reach 150 px at 100 ms, then the finger holds still until 600
            // ms, so the velocity at release is zero.
            for (i in 1..5) send(MotionEvent.ACTION_MOVE, 20L * i, 30f * i)
            send(MotionEvent.ACTION_MOVE, 600, 150f)
            send(MotionEvent.ACTION_UP, 700, 150f)
        }
        rule.waitForIdle()
        val centre = mapView.model.mapViewPosition.center
        // While exploring, the status shows the map centre rather than the fix, formatted to seven
        // decimals in the US locale.
        rule.onNodeWithText(String.format(Locale.US, "Lat: %.7f,\nLon: %.7f", centre.latitude, centre.longitude)).assertExists()
        rule.onNodeWithText("프로젝트:", substring = true).assertDoesNotExist()

        // 옆 열: + 는 끝에서 여섯 번째, 현위치 버튼은 네 번째
        val nodes = rule.onAllNodes(hasClickAction())
        val side = nodes.fetchSemanticsNodes().size - 6
        nodes[side].performClick()
        rule.onNodeWithText("POI").performClick()
        rule.waitForIdle()
        nodes[side + 2].performClick()
        rule.waitForIdle()
        rule.onNodeWithText("프로젝트:", substring = true).assertExists()
        // The marker sits exactly at the dragged centre, so the POI took the explored centre, not
        // the fix at 35.15, 129.05.
        assertTrue(layers()!!.any { it is Marker && it.latLong == centre })
    }
}
