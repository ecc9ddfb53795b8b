/*
 * Startup extension on JsOverrideManager: it records the active profile's uuid, or null if there
 * is none, and restores backup state. Overrides are reapplied under the shared mutex only when
 * scripts or linked overrides exist.
 */
package com.belnovo.diodos.util

import android.util.Log
import kotlinx.coroutines.sync.withLock

/**
 * 读取当前激活配置，恢复备份状态，并在存在启用脚本或关联覆写时重新应用覆写。
 */
suspend fun JsOverrideManager.initializeActiveConfig() {
    try {
        val activeProfile = profileManager.getActiveProfile()
        currentActiveConfigUuid = activeProfile?.uuid

        restoreBackupStatesFromFileSystem()

        // The enabled list is handed to the reapply as preloadedScripts.
        val enabledScripts = jsScriptManager.getEnabledScripts()

        val linkedOverrides = jsScriptManager.getLinkedOverrides()
        if (enabledScripts.isNotEmpty() || linkedOverrides.isNotEmpty()) {
            profileUpdateOverrideMutex.withLock {
                reapplyAllOverrides(currentActiveConfigUuid, fromProfileUpdate = true, preloadedScripts = enabledScripts)
            }
        }
    } catch (e: Exception) {
        // Failures are only logged, so startup continues.
        Log.e("JsOverrideManager", "Failed to initialize active config", e)
    }
}
