/*
 * Maps a mode key to its localized label, asks modeManager to switch to it, and reports the
 * outcome in a toast. The loading indicator covers the switch.
 */
package com.belnovo.diodos.fragment

import android.widget.Toast
import com.belnovo.diodos.meta.R

/**
 * 切换代理模式的核心逻辑
 */
internal suspend fun ProxyFragment.switchModeAction(mode: String, modeName: String) {
    try {
        if (!isAdded) return
        showLoading(true)
        
        // Any key other than "direct" or "global" falls back to the rule label.
        val success = modeManager?.switchMode(
            when (mode) {
                "direct" -> getString(R.string.direct)
                "global" -> getString(R.string.global)
                else -> getString(R.string.rule)
            }
        ) ?: false
        
        // Checked again because the fragment may be detached while switchMode suspends.
        if (!isAdded) return
        
        showLoading(false)
        
        // A false result is shown as a failure toast, without an exception.
        if (success) {
            context?.let {
                Toast.makeText(
                    it,
                    getString(R.string.switched_to_mode, modeName),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            context?.let {
                Toast.makeText(
                    it,
                    getString(R.string.switch_mode_failed),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    } catch (e: Exception) {
        // UI is touched only while still attached; the toast embeds e.message, which may be null.
        if (isAdded) {
            showLoading(false)
            context?.let {
                Toast.makeText(
                    it,
                    getString(R.string.switch_mode_failed_with_error, e.message),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
