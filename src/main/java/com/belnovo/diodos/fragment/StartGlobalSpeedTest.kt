/*
 * Starts a global speed test. While the core is starting or has no profile, it shows a toast and
 * does nothing else. Otherwise it shows the animation and clears delays at once, then runs the
 * test in a coroutine.
 */
package com.belnovo.diodos.fragment

import android.util.Log
import android.widget.Toast
import com.belnovo.diodos.remote.Broadcasts
import com.belnovo.diodos.remote.Remote
import kotlinx.coroutines.launch

internal fun ProxyFragment.startGlobalSpeedTest() {
    try {
        val currentState = Remote.broadcasts.state.value
        if (currentState == Broadcasts.ClashState.Starting || currentState == Broadcasts.ClashState.RunningNoProfile) {
            Toast.makeText(requireContext(), "配置仍在加载中，请稍后再试", Toast.LENGTH_SHORT).show()
            return
        }

        // 立即开始动画与清空延迟信息，确保用户能看到反馈
        startSpeedTestAnimation()
        clearAllDelayDisplays()
        
        // 在 Fragment 自身的协程作用域中启动测速
        launch {
            performSmartCoreSpeedTest()
        }
    } catch (e: Exception) {
        Log.e("ProxyFragment", "启动测速失败: ${e.message}")
        // Only errors thrown during setup end the animation here; errors inside the launched test
        // are not caught by this block.
        stopSpeedTestAnimation()
    }
}
