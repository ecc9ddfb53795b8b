/*
 * Stops the update-all animation, then shows a toast only while the fragment has a context.
 */
package com.belnovo.diodos.fragment

import android.widget.Toast

class UpdateAllNotFound(private val fragment: ConfigFragment) {

    fun run() {
        fragment.stopUpdateAllAnimation()
        fragment.context?.let {
            Toast.makeText(it, "没有找到URL类型的配置", Toast.LENGTH_SHORT).show()
        }
    }
}
