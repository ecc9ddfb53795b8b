/*
 * Shows a short toast saying the proxy switch failed.
 */
package com.belnovo.diodos.activity

import android.widget.Toast

/**
 * Select proxy failed
 */
internal suspend fun ProxySwitchPopupActivity.selectProxyFailed() {
    Toast.makeText(this, "切换失败", Toast.LENGTH_SHORT).show()
}
