/*
 * Reloads proxy groups without the loading indicator when the core is running with a profile, and
 * the core preview's groups when it is stopped (the notice asks the page to refresh that preview,
 * and the reset before this call cancelled any load in flight); while the core starts it only
 * schedules loading.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.remote.Broadcasts
import com.belnovo.diodos.remote.Remote

internal suspend fun ProxyFragment.refreshForOverrideChanged() {
    when (Remote.broadcasts.state.value) {
        Broadcasts.ClashState.RunningWithProfile -> {
            loadProxyGroups(showLoading = false)
        }
        Broadcasts.ClashState.Stopped -> {
            loadProxyGroups(showLoading = true)
        }
        Broadcasts.ClashState.Starting,
        Broadcasts.ClashState.RunningNoProfile -> {
            scheduleLoadingIfNeeded()
        }
    }
}
