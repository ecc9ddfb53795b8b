/*
 * Reports a failed update by stopping the update-all animation, then showing a short toast with
 * the exception's message.
 */
package com.belnovo.diodos.fragment

import android.widget.Toast

class ShowUpdateFailureBlock(
    private val fragment: ConfigFragment,
    private val e: Exception
) {
    suspend fun run() {
        // 停止动画
        fragment.stopUpdateAllAnimation()

        val message = "更新失败: ${e.message}"
        // A fragment with no context gets no toast.
        val context = fragment.context
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
}
