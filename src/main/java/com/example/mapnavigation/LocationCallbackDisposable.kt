/*
 * Holds a fused location client and one callback so that the Compose effect which started location
 * updates can stop them when disposed.
 */
package com.example.mapnavigation

import androidx.compose.runtime.DisposableEffectResult
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback

// 위치 업데이트 콜백 해제를 위한 DisposableEffectResult 구현
class LocationCallbackDisposable(
    private val fusedLocationClient: FusedLocationProviderClient,
    private val locationCallback: LocationCallback
) : DisposableEffectResult {
    override fun dispose() {
        // Removes only the location requests tied to this callback.
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }
}
