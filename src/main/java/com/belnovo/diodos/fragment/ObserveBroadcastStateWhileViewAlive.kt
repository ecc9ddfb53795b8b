/*
 * Collects the broadcast service state into the fragment's state handler while its view is at
 * least STARTED, restarting after each stop. A view that is already destroyed skips collection.
 */
package com.belnovo.diodos.fragment

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

import com.belnovo.diodos.remote.Remote

internal suspend fun ProxyFragment.observeBroadcastStateWhileViewAlive() {
    val lifecycle = viewLifecycleOwner.lifecycle
    if (lifecycle.currentState == Lifecycle.State.DESTROYED) return
    lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        Remote.broadcasts.state.collect(ProxyFragmentCollector(0, this@observeBroadcastStateWhileViewAlive))
    }
}
