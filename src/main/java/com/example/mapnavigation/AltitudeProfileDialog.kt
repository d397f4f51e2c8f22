/*
 * Joins the previous and the recording track into one point list, then plots offset-corrected
 * altitude against cumulative ground distance on a canvas scaled to its own bounds. With fewer
 * than two points only a message is shown, which also keeps min, max and last from running on an
 * empty list.
 */
package com.example.mapnavigation

import android.location.Location
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** 이전 트랙과 기록 중인 트랙을 이은 고도 단면: 가로는 누적 거리, 세로는 고도(고도 보정값을 뺀 값). */
@Composable
fun AltitudeProfileDialog(
    show: MutableState<Boolean>,
    previousTrack: MutableState<List<Location>>,
    recordingTrack: MutableState<List<Location>>,
    altitudeOffset: MutableState<Float>
) {
    if (!show.value) return
    val track = previousTrack.value + recordingTrack.value
    AlertDialog(
        onDismissRequest = { show.value = false },
        title = { Text("고도 단면") },
        text = {
            if (track.size < 2) {
                Text("트랙 점이 2개 이상 있어야 합니다.")
            } else {
                val altitudes = track.map { it.altitude - altitudeOffset.value }
                // runningFold over the indices yields size+1 sums starting at 0.0 and adds nothing
                // at i = 0; dropping the first leaves distances[i] as the distance up to point i,
                // e.g. three points 100 m apart give 0, 100, 200.
                val distances = track.indices.runningFold(0.0) { sum, i ->
                    if (i == 0) sum else sum + track[i - 1].distanceTo(track[i])
                }.drop(1)
                val minAlt = altitudes.min()
                val maxAlt = altitudes.max()
                val total = distances.last()
                Column {
                    Text(String.format("최고: %.1f m\n최저: %.1f m\n거리: %.1f m", maxAlt, minAlt, total))
                    Canvas(Modifier.fillMaxWidth().height(160.dp)) {
                        // A flat profile, or a track whose points all coincide, would divide by
                        // zero, so a range of 0 becomes 1.0, drawing a flat line along the bottom
                        // or all points at x = 0.
                        val altRange = (maxAlt - minAlt).takeIf { it > 0 } ?: 1.0
                        val distRange = total.takeIf { it > 0 } ?: 1.0
                        val path = Path()
                        // Y is inverted so higher ground is drawn higher: with a minimum of 10 m
                        // and a maximum of 30 m, 20 m lands at half the height.
                        altitudes.forEachIndexed { i, alt ->
                            val p = Offset(
                                (distances[i] / distRange * size.width).toFloat(),
                                ((1 - (alt - minAlt) / altRange) * size.height).toFloat()
                            )
                            if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
                        }
                        drawPath(path, Color.Blue, style = Stroke(width = 3f))
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { show.value = false }) { Text("닫기") } }
    )
}
