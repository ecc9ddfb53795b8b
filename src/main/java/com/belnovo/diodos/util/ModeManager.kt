/*
 * Keeps the Clash tunnel mode consistent between the core's override slots and one private
 * preference key, and tells registered listeners when the mode changes. Reads prefer the session
 * override's mode, then the persist override's mode, then the stored name, then "规则". switchMode
 * applies the mode at runtime first, then writes both override slots and the preference. Listeners
 * are called on the main dispatcher only after the preference write.
 */
package com.belnovo.diodos.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.belnovo.diodos.core.Clash
import com.belnovo.diodos.core.model.TunnelState
import com.belnovo.diodos.model.ClashManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 统一的代理模式管理器
 * 负责模式的存储、读取、切换和同步，与Clash服务保持一致
 */
class ModeManager private constructor(private val context: Context) {
    
    /**
     * Stores the name exactly as passed in (display or English alias), so getCurrentModeSync and
     * getSavedMode can answer without contacting the core.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val clashManager: ClashManager = ClashManager.getInstance(context)
    
    // 模式变化监听器
    private val listeners = mutableSetOf<OnModeChangeListener>()
    
    companion object {
        private const val PREFS_NAME = "mode_manager"
        private const val KEY_CURRENT_MODE = "current_mode"
        private const val TAG = "ModeManager"
        
        @Volatile
        private var INSTANCE: ModeManager? = null
        
        // The volatile read skips locking once the instance exists; the second check inside
        // synchronized stops two racing threads from both constructing one. Holding only the
        // application context keeps the singleton from retaining an Activity.
        fun getInstance(context: Context): ModeManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ModeManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
    
    /**
     * 模式变化监听器接口
     */
    interface OnModeChangeListener {
        fun onModeChanged(mode: String)
    }
    
    /**
     * 获取当前模式（从Clash服务获取）
     */
    suspend fun getCurrentMode(): String = withContext(Dispatchers.IO) {
        try {
            val sessionOverride = clashManager.queryOverride(Clash.OverrideSlot.Session)
            val persistOverride = clashManager.queryOverride(Clash.OverrideSlot.Persist)
            // Session wins over persist: session Global with persist Rule gives "全局".
            val coreMode = sessionOverride.mode ?: persistOverride.mode
            // An empty stored string counts as unset and falls through to "规则".
            val currentMode = coreMode?.toDisplayMode() ?: prefs.getString(KEY_CURRENT_MODE, null)?.takeIf { it.isNotEmpty() } ?: "规则"

            // Writing the resolved name back means a later getCurrentModeSync returns the same
            // value without a core query.
            saveMode(currentMode)
            currentMode
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get current mode: ${e.message}")
            "规则" // 默认返回规则模式
        }
    }
    
    /**
     * 获取当前模式（同步版本，从本地存储获取）
     */
    fun getCurrentModeSync(): String {
        return try {
            prefs.getString(KEY_CURRENT_MODE, null)?.takeIf { it.isNotEmpty() } ?: "规则"
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get current mode sync: ${e.message}")
            "规则"
        }
    }
    
    /**
     * 获取本地保存的模式
     * 未保存过时返回null
     */
    fun getSavedMode(): String? {
        return prefs.getString(KEY_CURRENT_MODE, null)
    }
    
    /**
     * 切换模式
     */
    suspend fun switchMode(modeName: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val mode = modeName.toTunnelMode()

            // A false result returns before any override or preference write, so storage keeps the
            // previous mode.
            val applied = clashManager.setMode(mode)
            if (!applied) {
                Log.w(TAG, "Failed to apply runtime mode: $modeName")
                return@withContext false
            }

            val sessionOverride = clashManager.queryOverride(Clash.OverrideSlot.Session)
            // Both slots get the mode, so getCurrentMode's session-then-persist order yields it
            // whichever slot is read.
            sessionOverride.mode = mode
            clashManager.patchOverride(Clash.OverrideSlot.Session, sessionOverride)

            val persistOverride = clashManager.queryOverride(Clash.OverrideSlot.Persist)
            persistOverride.mode = mode
            clashManager.patchOverride(Clash.OverrideSlot.Persist, persistOverride)

            // 保存到本地存储
            saveMode(modeName)

            // 通知监听器
            withContext(Dispatchers.Main) {
                // Listeners always run on the main dispatcher, even though the rest of this method
                // runs on IO.
                notifyModeChanged(modeName)
            }

            return@withContext true

        } catch (e: Exception) {
            Log.e(TAG, "Failed to switch mode to $modeName: ${e.message}")
            return@withContext false
        }
    }
    
    /**
     * 从Clash服务同步模式
     */
    suspend fun syncModeFromClash(): String = withContext(Dispatchers.IO) {
        try {
            val sessionOverride = clashManager.queryOverride(Clash.OverrideSlot.Session)
            val persistOverride = clashManager.queryOverride(Clash.OverrideSlot.Persist)
            val coreMode = sessionOverride.mode ?: persistOverride.mode
            val currentModeName = coreMode?.toDisplayMode() ?: "规则"
            val localModeName = prefs.getString(KEY_CURRENT_MODE, null)?.takeIf { it.isNotEmpty() }

            // 只有在模式真的变化时才更新
            if (localModeName != currentModeName) {
                // A missing stored value (null) never equals the core's name, so the first sync
                // always saves and notifies. A stored alias such as "rule" also differs from "规则"
                // and triggers an update.
                saveMode(currentModeName)

                // 通知监听器
                withContext(Dispatchers.Main) {
                    notifyModeChanged(currentModeName)
                }
            }

            currentModeName

        } catch (e: Exception) {
            Log.e(TAG, "Failed to sync mode from Clash: ${e.message}")
            // This fallback re-runs both queries; getCurrentMode has its own catch returning "规则",
            // so this branch still yields a string.
            getCurrentMode() // 回退为重新获取当前模式
        }
    }
    
    /**
     * 添加模式变化监听器
     */
    fun addModeChangeListener(listener: OnModeChangeListener) {
        // Adding a listener that is already registered has no effect, because the set ignores
        // duplicates.
        listeners.add(listener)
    }
    
    /**
     * 移除模式变化监听器
     */
    fun removeModeChangeListener(listener: OnModeChangeListener) {
        listeners.remove(listener)
    }
    
    /**
     * 清除保存的模式（恢复默认）
     */
    fun clearSavedMode() {
        // Afterwards getSavedMode returns null and getCurrentModeSync returns "规则".
        prefs.edit().remove(KEY_CURRENT_MODE).apply()
    }
    
    /**
     * 保存模式到本地存储
     */
    private fun saveMode(mode: String) {
        // apply() writes to disk asynchronously, but a read made right after it already sees the
        // new value in memory.
        prefs.edit().putString(KEY_CURRENT_MODE, mode).apply()
    }

    private fun TunnelState.Mode.toDisplayMode(): String {
        return when (this) {
            TunnelState.Mode.Direct -> "直连"
            TunnelState.Mode.Global -> "全局"
            TunnelState.Mode.Rule -> "规则"
        }
    }

    private fun String.toTunnelMode(): TunnelState.Mode {
        // Lowercase English aliases are accepted; any other string, including "Rule" or "GLOBAL",
        // maps to Rule.
        return when (this) {
            "直连", "direct" -> TunnelState.Mode.Direct
            "全局", "global" -> TunnelState.Mode.Global
            "规则", "rule" -> TunnelState.Mode.Rule
            else -> TunnelState.Mode.Rule
        }
    }

    /**
     * 通知所有监听器模式已变化
     */
    private fun notifyModeChanged(mode: String) {
        // Each call is wrapped separately, so one listener throwing does not stop the others from
        // being notified.
        listeners.toList().forEach { listener ->
            try {
                listener.onModeChanged(mode)
            } catch (e: Exception) {
                Log.e(TAG, "Error notifying listener: ${e.message}")
            }
        }
    }
}
