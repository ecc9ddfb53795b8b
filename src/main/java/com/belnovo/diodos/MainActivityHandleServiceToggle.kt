/*
 * Toggles the Clash service. If it is running, it is stopped; otherwise it is started and status
 * polling is launched. The modern toggle's state is updated in both cases.
 */
package com.belnovo.diodos

import androidx.lifecycle.lifecycleScope
import com.belnovo.diodos.fragment.DashboardNewFragment
import kotlinx.coroutines.launch
import kotlin.io.stopClashService

suspend fun MainActivity.handleServiceToggle() {
    // Further toggles are ignored while a stop is in progress; only the start branch clears this
    // flag.
    if (isServiceStopping) return

    val isRunning = getActualClashRunning()

    if (isRunning) {
        isServiceStopping = true
        if (useModernNavigation) {
            modernDesign?.updateServiceToggleState(false, false)
        }
        this@handleServiceToggle.stopClashService()
        findVisibleMainFragment() is DashboardNewFragment
    } else {
        isServiceStopping = false
        if (useModernNavigation) {
            modernDesign?.updateServiceToggleState(false, true)
        }
        // Reading the lateinit design fails early when it is not initialized yet
        mainDesign
        startClash()
        // The polling runs in lifecycleScope, so it is cancelled when the activity is destroyed.
        lifecycleScope.launch { startServiceToggleStatusPolling(this) }
        findVisibleMainFragment() is DashboardNewFragment
    }
}
