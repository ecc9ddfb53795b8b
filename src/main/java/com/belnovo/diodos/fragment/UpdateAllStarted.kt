/*
 * Toasts the number of URL profiles about to update, for example 3 for a three-item list; skipped
 * without a context.
 */
package com.belnovo.diodos.fragment

import android.widget.Toast

class UpdateAllStarted(private val fragment: ConfigFragment, private val urlProfiles: ArrayList<*>) {

    fun run() {
        val message = "开始更新 ${urlProfiles.size} 个配置"
        fragment.context?.let {
            Toast.makeText(it, message, Toast.LENGTH_SHORT).show()
        }
    }
}
