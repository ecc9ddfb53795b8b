/*
 * Reloads proxy groups without the loading indicator when the core is running with a profile; in
 * every other core state it only schedules loading.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.remote.Broadcasts
import com.belnovo.diodos.remote.Remote

internal suspend fun ProxyFragment.refreshForOverrideChanged() {
    when (Remote.broadcasts.state.value) {
        Broadcasts.ClashState.RunningWithProfile -> {
            loadProxyGroups(showLoading = false)
        }
        Broadcasts.ClashState.Stopped,
        Broadcasts.ClashState.Starting,
        Broadcasts.ClashState.RunningNoProfile -> {
            scheduleLoadingIfNeeded()
        }
    }
}
