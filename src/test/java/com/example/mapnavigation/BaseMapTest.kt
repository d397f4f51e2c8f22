package com.example.mapnavigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mapsforge.core.model.Tile
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.Layers
import org.mapsforge.map.layer.download.TileDownloadLayer
import org.mapsforge.map.layer.download.tilesource.TileSource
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
        val menuButton = rule.onAllNodes(hasClickAction())[1]
        menuButton.performClick()
        val nodes = rule.onAllNodes(hasClickAction())
        nodes[nodes.fetchSemanticsNodes().size - 4].performClick()
        rule.onNodeWithText(label).performClick()
        menuButton.performClick()
    }

    private fun pick(label: String, file: File) {
        choose(label)
        val shadow = shadowOf(rule.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun waitFor(done: () -> Boolean) {
        repeat(100) {
            rule.waitForIdle()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    private fun View.mapView(): MapView? = this as? MapView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.mapView() }
    private fun layers(): Layers? = rule.activity.window.decorView.mapView()?.layerManager?.layers
    private fun baseLayer() = layers()?.takeIf { it.size() > 0 }?.get(0)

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
        rule.onNodeWithText("지도를 선택해주세요.").assertExists()

        pick("MBTiles 가져오기", mbtiles("raster.mbtiles", "png"))
        waitFor { baseLayer() is MbtilesLayer }
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("(줌 1~2)"))
        assertTrue(File(prefs.getString("mbtiles_path", null)!!).isFile)
        assertEquals("MBTILES", prefs.getString("map_type", null))
    }

    @Test
    fun nonMapFileLeavesNoBaseLayerAndOnlineTypeUsesItsTileUrl() {
        pick("지도 파일 열기", File(rule.activity.cacheDir, "bad.map").apply { writeText("not a map") })
        waitFor { rule.activity.filesDir.list()!!.any { it.startsWith("map_") } }
        repeat(5) { rule.waitForIdle(); Thread.sleep(50) }
        assertTrue(layers()!!.none { it is TileRendererLayer || it is TileDownloadLayer })
        assertEquals("OFFLINE", prefs.getString("map_type", null))

        // 타일 서버에 닿지 않도록 지도를 그리지 않는다
        rule.activity.window.decorView.mapView()!!.layerManager.pause()
        choose("Google 위성")
        waitFor { baseLayer() is TileDownloadLayer }
        val source = TileDownloadLayer::class.java.getDeclaredField("tileSource").apply { isAccessible = true }.get(baseLayer())
        val url = (source as TileSource).getTileUrl(Tile(5, 6, 7, 256)).toString()
        assertTrue(url, url.contains("x=5&y=6&z=7"))
        assertEquals("GOOGLE_SATELLITE", prefs.getString("map_type", null))
    }
}
