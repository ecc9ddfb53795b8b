/*
 * Undoes the persistent override by clearing pending and native override state, deleting the
 * cached override file and restoring the original config. It then tells the UI, and reloads if the
 * service is running. A failed restore returns false before any broadcast or reload.
 */
package com.belnovo.diodos.util

import android.util.Log
import com.belnovo.diodos.core.bridge.Bridge
import kotlinx.coroutines.delay

internal class ClearJsOverrideLocked(
    private val manager: JsOverrideManager
) {
    suspend fun run(): Boolean {
        try {
            manager.restoreBackupStatesFromFileSystem()
            manager.clearPendingOverride()
            // 1 = Clash.OverrideSlot.Persist
            Bridge.nativeClearOverride(1)
            // 清除前是否有生效的配置，用于决定是否通知 UI
            val hadOverride = manager.hasAnyEffectiveConfig()
            // 删除 override 缓存文件
            if (manager.jsOverrideConfigFile.exists()) {
                manager.jsOverrideConfigFile.delete()
            }

            // 恢复原始配置文件
            val restored = manager.restoreOriginalConfig()
            if (!restored) {
                Log.e("JsOverrideManager", "Failed to restore original config")
                return false
            }

            // When the service is stopped, the broadcast goes out only if an effective config
            // existed before the clear.
            if (!manager.isClashServiceRunning) {
                // 服务未运行时，只需通知 UI 更新状态，不执行任何 reload
                if (hadOverride) {
                    manager.sendOverrideChangedBroadcast()
                }
                Log.d("JsOverrideManager", "Clash service not running, config will be loaded when service starts")
                return true
            }

            // With the service running, the broadcast is sent every time, even when no override
            // was in effect.
            manager.sendOverrideChangedBroadcast()

            delay(50)

            manager.triggerConfigReload()

            return true
        } catch (e: Exception) {
            Log.e("JsOverrideManager", "Failed to clear JavaScript override", e)
            return false
        }
    }
}
