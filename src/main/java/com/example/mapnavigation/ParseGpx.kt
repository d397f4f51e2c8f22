/*
 * Streams a GPX document with a pull parser. It builds one Location per trkpt or wpt from the lat
 * and lon attributes and the nested ele, time and name, and sorts the point into the track or the
 * POI list when its end tag arrives.
 */
package com.example.mapnavigation

import android.location.Location
import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * GPX 파일을 읽는다: trkpt는 트랙 위치(고도 ele, 시각 time), wpt는 POI가 된다.
 * POI는 firstIndex부터 차례로 번호가 매겨지고 이름은 <name>에서 온다.
 */
fun parseGpx(input: InputStream, firstIndex: Int): Pair<List<Location>, List<PoiPoint>> {
    val parser = Xml.newPullParser()
    parser.setInput(input, null)
    // GPX 시각(예: 2024-05-01T03:00:00.5Z) — 소수 초는 버리고 읽는다
    val timeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
    val track = mutableListOf<Location>()
    val pois = mutableListOf<PoiPoint>()
    var point: Location? = null
    var name = ""
    while (parser.next() != XmlPullParser.END_DOCUMENT) {
        if (parser.eventType == XmlPullParser.START_TAG) {
            when (parser.name) {
                "trkpt", "wpt" -> {
                    // A new point starts with a blank name, so a wpt without a name element gets
                    // the default below.
                    point = Location("gpx").apply {
                        latitude = parser.getAttributeValue(null, "lat").toDouble()
                        longitude = parser.getAttributeValue(null, "lon").toDouble()
                    }
                    name = ""
                }
                // <trk>, <metadata>의 name/time은 점 밖에 있으므로 건너뛴다
                "ele" -> point?.altitude = parser.nextText().trim().toDouble()
                "time" -> point?.let {
                    // The fraction is stripped because the pattern has no millisecond field; a
                    // time that still doesn't match throws ParseException.
                    it.time = timeFormat.parse(parser.nextText().trim().replace(Regex("""\.\d+"""), ""))!!.time
                }
                "name" -> if (point != null) name = parser.nextText().trim()
            }
        } else if (parser.eventType == XmlPullParser.END_TAG && point != null) {
            // End tags of other elements inside a point, such as extensions, go to continue, so
            // point survives until its own end tag.
            when (parser.name) {
                "trkpt" -> track += point
                "wpt" -> {
                    // Example: with firstIndex 5, waypoints are numbered 5, 6 and 7 in file order,
                    // and an unnamed third one is called "POI 7".
                    val index = firstIndex + pois.size
                    pois += PoiPoint(point, name.ifEmpty { "POI $index" }, index)
                }
                else -> continue
            }
            point = null
        }
    }
    return track to pois
}
