/*
 * Pairs a sensor manager with one listener so that a Compose disposable effect can return it.
 */
package com.example.mapnavigation

import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult

// 센서 리스너 등록 해제를 위한 DisposableEffectResult 구현
class SensorListenerDisposable(
    private val sensorManager: SensorManager,
    private val sensorEventListener: SensorEventListener
) : DisposableEffectResult {
    override fun dispose() {
        // Unregisters this listener from every sensor it was registered for.
        sensorManager.unregisterListener(sensorEventListener)
    }
}
