/*
 * Reloads proxy groups without a forced refresh when the core is running; in every other core
 * state it only schedules loading.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.remote.Broadcasts
import com.belnovo.diodos.remote.Remote

private suspend fun ProxyFragment.refreshForOverrideChangedIfVisible() {
    when (Remote.broadcasts.state.value) {
        Broadcasts.ClashState.Started -> {
            loadProxyGroups(forceRefresh = false)
        }
        Broadcasts.ClashState.Stopped,
        Broadcasts.ClashState.Starting,
        Broadcasts.ClashState.Stopping -> {
            scheduleLoadingIfNeeded()
        }
    }
}
