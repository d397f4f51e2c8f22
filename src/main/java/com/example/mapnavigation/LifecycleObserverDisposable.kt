/*
 * Pairs a lifecycle owner with one event observer so that a Compose disposable effect can return
 * it.
 */
package com.example.mapnavigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// 라이프사이클 옵저버 등록 해제를 위한 DisposableEffectResult 구현
class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or restarts, and detaches the stored observer from
     * the owner's lifecycle.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
