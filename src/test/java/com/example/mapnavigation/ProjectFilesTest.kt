/*
 * Exercises the load and save menu through MainActivity's Compose UI. pick opens the bottom menu
 * when needed, chooses an icon and an item, and answers the file picker that the activity started
 * with a Uri through ShadowActivity. It then waits for the Toast that reports the result, because
 * the file work runs off the main thread. The tests cover a Gson round trip of AppProject and a
 * broken file that leaves state unchanged. They also cover a save target whose provider gives no
 * stream, GPX files appended with continuing POI numbers, and DXF import and export in the
 * project's EPSG system.
 */
package com.example.mapnavigation

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** 불러오기/저장 메뉴: 프로젝트, GPX, DXF 파일을 화면의 메뉴와 파일 선택기로 다룬다. */
@RunWith(RobolectricTestRunner::class)
class ProjectFilesTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val tmp = TemporaryFolder()

    private val gson = Gson()
    /**
     * Read through the current activity on each use.
     */
    private val prefs get() = rule.activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Altitude 10 + t and time t keep every point distinct. Accuracy is 5 and the last value is 0.
     */
    private fun loc(lat: Double, lon: Double, t: Long) = SerializableLocation(lat, lon, 10.0 + t, t, 5f, 0f)

    // 서울시청(37.5665, 126.9780) ≈ EPSG:5186 x 198056.37, y 551885.03
    private val project = AppProject(
        "현장", "5186", 1f, 2f, 3f, true, 0.5f, -0.5f, 2f,
        listOf(loc(37.5665, 126.9790, 1), loc(37.5675, 126.9790, 2)),
        listOf(SerializablePoiPoint("P1", loc(37.5665, 126.9780, 3), 1)),
        listOf(listOf(loc(37.56, 126.97, 4), loc(37.56, 126.98, 5), loc(37.57, 126.98, 6))),
        null, null, "caster", "2102", "u", "pw", "MNT", MapType.OFFLINE
    )

    /**
     * newFile makes a unique file under the temporary folder, which is deleted after each test.
     */
    private fun file(text: String) = tmp.newFile().apply { writeText(text) }

    /** 메뉴 아이콘(8 = 불러오기, 9 = 저장) → 항목 → 파일 선택기에 file → 토스트를 기다린다. */
    private fun pick(icon: Int, item: String, file: File, toast: String, uri: Uri = Uri.fromFile(file)) {
        val nodes = rule.onAllNodes(hasClickAction())
        // Fewer than 14 clickable nodes means the bottom menu is closed, so the menu button at
        // index 1 opens it first.
        if (nodes.fetchSemanticsNodes().size < 14) nodes[1].performClick()
        rule.onAllNodes(hasClickAction())[icon].performClick()
        rule.onNodeWithText(item).performClick()
        rule.waitForIdle()
        // Clears earlier toasts so an old message cannot end the wait.
        ShadowToast.reset()
        val activity = shadowOf(rule.activity)
        // Answers the picker intent the activity just started with RESULT_OK and the chosen Uri.
        activity.receiveResult(
            activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)
        )
        // the file is read/written on an IO thread; its Toast comes back through the main looper
        var tries = 0
        // Up to 250 tries of 20 ms each, about 5 s. Idling the main looper runs the posted Toast.
        while (ShadowToast.getTextOfLatestToast()?.startsWith(toast) != true) {
            check(tries++ < 250) { "no Toast '$toast' but '${ShadowToast.getTextOfLatestToast()}'" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        rule.waitForIdle()
    }

    @Test
    fun projectSavedAndLoadedBack_brokenFileChangesNothing() {
        val json = gson.toJson(project)
        // Half of the JSON cannot be parsed. The counters stay T:0 P:0 and the project name stays
        // the default.
        pick(8, "프로젝트 열기", file(json.take(json.length / 2)), "파일을 읽을 수 없습니다")
        rule.onNodeWithText("T:0\nP:0").assertExists()
        rule.onNodeWithText("프로젝트: 새 프로젝트").assertExists()

        // The full JSON loads 2 track points and 1 POI.
        pick(8, "프로젝트 열기", file(json), "프로젝트 '현장'")
        rule.onNodeWithText("T:2\nP:1").assertExists()
        val saved = tmp.newFile()
        pick(9, "프로젝트 저장", saved, "프로젝트를 저장했습니다.")
        // Data-class equality shows that every field survives the save and load.
        assertEquals(project, gson.fromJson(saved.readText(), AppProject::class.java))
        // A save location that gives no stream is a failure, not a save.
        val noStream = Uri.parse("content://documents/none.json")
        // Registers NoStreamProvider under the documents authority, so opening the content Uri for
        // writing gives no stream.
        Robolectric.setupContentProvider(NoStreamProvider::class.java, "documents")
        pick(9, "프로젝트 저장", saved, "저장에 실패했습니다", noStream)

        // With preferences cleared, loading the project must write its EPSG, map offset and NTRIP
        // settings back into them.
        prefs.edit().clear().commit()
        pick(8, "프로젝트 열기", saved, "프로젝트 '현장'")
        assertEquals("5186", prefs.getString("epsg_code", null))
        assertEquals(2f, prefs.getFloat("map_offset_y", 0f))
        assertEquals("caster", prefs.getString("ntrip_server", null))
        assertEquals("MNT", prefs.getString("ntrip_mountpoint", null))
    }

    @Test
    fun gpxAddsTrackAndNumberedPois() {
        val gpx = file(
            """<gpx><trk><name>t</name><trkseg>
            <trkpt lat="37.5" lon="127.0"><ele>12.5</ele><time>2024-05-01T03:00:00Z</time></trkpt>
            <trkpt lat="37.6" lon="127.0"><ele>13</ele><time>2024-05-01T03:00:01.5Z</time></trkpt>
            </trkseg></trk><wpt lat="37.6" lon="127.1"><name>A</name></wpt>
            <wpt lat="37.7" lon="127.2"><name>B</name></wpt></gpx>"""
        )
        pick(8, "GPX 열기", gpx, "GPX 파일을")
        pick(8, "GPX 열기", gpx, "GPX 파일을")
        // Each load adds 2 track points and 2 waypoints, so loading the same file twice gives 4
        // and 4.
        rule.onNodeWithText("T:4\nP:4").assertExists()

        val saved = tmp.newFile()
        pick(9, "프로젝트 저장", saved, "프로젝트를 저장했습니다.")
        val p = gson.fromJson(saved.readText(), AppProject::class.java)
        assertEquals(listOf("A", "B", "A", "B"), p.pois.map { it.name })
        // Icon indices continue from 3 to 4 across loads instead of restarting at 1.
        assertEquals(listOf(1, 2, 3, 4), p.pois.map { it.iconIndex })
        assertEquals(37.7, p.pois[3].location.latitude, 0.0)
        assertEquals(12.5, p.tracks[0].altitude, 0.0)
        // Times are in milliseconds. The second point's half second is not kept, so the two times
        // are exactly 1000 ms apart.
        assertEquals(listOf(1714532400000, 1714532401000), p.tracks.take(2).map { it.time })
    }

    @Test
    fun dxfReferenceDrawingAndExportInProjectEpsg() {
        // Loads the project first, so EPSG 5186 is set and there is a track and a POI to export.
        pick(8, "프로젝트 열기", file(gson.toJson(project)), "프로젝트")
        // DXF group-code and value pairs: 62 is the color number, 90 the vertex count and 70 the
        // flags, where 1 marks a closed polyline. The closed polyline becomes a polygon, and the
        // open one with two vertices becomes a line.
        val dxf = file(
            listOf(
                "0", "SECTION", "2", "ENTITIES",
                "0", "LWPOLYLINE", "62", "1", "90", "3", "70", "1",
                "10", "198056.37", "20", "551885.03", "10", "198156", "20", "551885", "10", "198156", "20", "551985",
                "0", "LWPOLYLINE", "90", "2", "70", "0", "10", "198056", "20", "551885", "10", "198056", "20", "552085",
                "0", "ENDSEC", "0", "EOF"
            ).joinToString("\n")
        )
        pick(8, "DXF 열기", dxf, "DXF: 선 1개, 다각형 1개")
        // Parsing the same file again gives the projected vertices back in degrees, so the first
        // vertex must land on the comment's point within 1e-6.
        val (lines, polygons) = parseDxf(dxf.inputStream(), "5186")
        assertEquals(37.5665, polygons[0].points[0].latitude, 1e-6)
        assertEquals(126.9780, polygons[0].points[0].longitude, 1e-6)
        // Color number 1 becomes opaque red.
        assertEquals(0xFFFF0000.toInt(), polygons[0].strokeColor)
        assertEquals(2, lines[0].points.size)

        val out = tmp.newFile()
        pick(9, "DXF 내보내기", out, "DXF 파일을 내보냈습니다.")
        val text = out.readText()
        // Export writes coordinates with three decimals, each value on its own line, and the POI
        // name as a line of its own.
        assertTrue(text, text.contains("\n198056.366") && text.contains("\n551885.030") && text.contains("\nP1\n"))
        // Read back, the project's track is one line of 2 points, and its ring of three points is
        // one polygon.
        val (track, polygon) = parseDxf(out.inputStream(), "5186")
        assertEquals(37.5675, track.single().points[1].latitude, 1e-6)
        assertEquals(3, polygon.single().points.size)
    }
}

/** A document provider that takes the save location but gives no stream for it. */
class NoStreamProvider : ContentProvider() {
    /**
     * Returning true lets the provider register.
     */
    override fun onCreate() = true
    /**
     * No descriptor for any Uri, so a save to it has nothing to write into.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = null
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
}
