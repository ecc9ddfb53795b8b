/*
 * Drives the proxy-group list page: it stops the page's background coroutines, resets the
 * speed-test button, reloads groups when the mode changes, keeps the alphabet index in step with
 * scrolling, and shows the letter hint and the empty-state messages. Each job field holds at most
 * one running coroutine, and the stop methods cancel it and set the field back to null. When the
 * mode changes, currentMode is updated first, then the caches are cleared, and only then are the
 * groups reloaded.
 */
package com.belnovo.diodos.fragment

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.adapter.ProxyGroupAdapter
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.remote.Broadcasts
import com.belnovo.diodos.remote.Remote
import com.belnovo.diodos.util.ModeManager
import com.belnovo.diodos.util.ProxyRefreshQueue
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.widget.AlphabetIndexView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class ProxyFragment : Fragment(), CoroutineScope, ModeManager.OnModeChangeListener,
    ThemeManager.OnThemeChangeListener,
    Broadcasts.Observer, Broadcasts.ProxySelectionObserver {

  /**
   * These lateinit views must be assigned before any method here touches them, or the access
   * throws UninitializedPropertyAccessException.
   */
  lateinit var recyclerView: RecyclerView
  lateinit var emptyView: View
  var loadingView: View? = null
  lateinit var emptyIcon: ImageView
  lateinit var emptyTitle: TextView
  lateinit var emptySubtitle: TextView
  lateinit var speedTestButton: ImageView
  lateinit var proxyGroupAdapter: ProxyGroupAdapter
  lateinit var alphabetIndexView: AlphabetIndexView
  lateinit var alphabetHintOverlay: View
  lateinit var alphabetHintText: TextView
  /**
   * Null means the hint colour has not been resolved yet. If resolving it fails, it stays null and
   * is retried on the next hint.
   */
  var alphabetHintColor: Int? = null
  var currentMode: String? = null // Track current mode to detect changes
  var modeManager: ModeManager? = null

  // Track if speed test is running
  var isSpeedTesting = false
  /**
   * Records refreshes that were interrupted. A cancelled in-flight load adds a null entry here.
   */
  val pendingRefreshes = ProxyRefreshQueue()
  /**
   * Each job field is null when nothing is running. The stop methods always cancel a job before
   * setting its field to null.
   */
  var deferredBindJob: kotlinx.coroutines.Job? = null
  var pendingGroupRefreshJob: kotlinx.coroutines.Job? = null
  var loadProxyGroupsJob: kotlinx.coroutines.Job? = null
  // 加载配置图标的任务
  var configIconsJob: Job? = null
  // 计算"当前节点"的刷新任务
  var computedGroupNowRefreshJob: Job? = null

  fun stopComputedGroupNowRefresh() {
    computedGroupNowRefreshJob?.cancel()
    computedGroupNowRefreshJob = null
  }

  /**
   * 停止本页的重活（加载/绑定/图标/合并刷新/计算）。
   * [clearLoading] = 是否连同 loadProxyGroups 也停；被停掉的在途加载会记入待刷新队列。
   */
  fun stopProxyPageReadWork(clearLoading: Boolean) {
    // The active check comes before cancel, so only a load still in progress is recorded. A load
    // that has already finished adds nothing to the queue.
    if (clearLoading) {
      if (loadProxyGroupsJob?.isActive == true) {
        pendingRefreshes.add(null)
      }
      loadProxyGroupsJob?.cancel()
      loadProxyGroupsJob = null
    }
    deferredBindJob?.cancel()
    deferredBindJob = null
    pendingGroupRefreshJob?.cancel()
    pendingGroupRefreshJob = null
    configIconsJob?.cancel()
    configIconsJob = null
    stopComputedGroupNowRefresh()
    // cancelScheduledLoading is only called while loadingView is set.
    if (loadingView != null) {
      cancelScheduledLoading()
    }
  }

  /**
   * Resets the button to its idle look: the animation is cleared, the flash icon is restored and
   * the tint returns to the top-bar icon colour.
   */
  fun stopSpeedTestAnimation() {
    isSpeedTesting = false
    speedTestButton.clearAnimation()
    speedTestButton.setImageResource(R.drawable.ic_baseline_flash_on)
    speedTestButton.imageTintList = android.content.res.ColorStateList.valueOf(ContextCompat.getColor(speedTestButton.context, R.color.top_bar_icon))
  }

  /**
   * Sync current mode from ModeManager and reload the proxy groups when it changed.
   */
  fun syncModeFromManagerIfNeeded() {
    // A fragment that is not attached skips the sync, so getString and the reload are never
    // reached while detached.
    if (!isAdded) return
    val manager = modeManager ?: return
    // If reading the mode throws, the error is logged and currentMode is left unchanged, so a
    // later call can still detect the change.
    val managerMode = try {
      manager.getCurrentModeSync()
    } catch (e: Exception) {
      Log.w("ProxyFragment", "Failed to sync mode from ModeManager: " + e.message)
      return
    }

    // currentMode starts as null, so the first call that returns, for example, "Rule" reloads
    // once. Later calls that return "Rule" again do nothing.
    if (managerMode != currentMode) {
      currentMode = managerMode
      // clear in-memory caches related to mode-switch/fetch logic.
      clearProxyGroupCachesForModeChange()
      loadProxyGroups(false)
    }
  }

  fun updateAlphabetIndexPositionForList() {
    try {
      // Any other kind of layout manager leaves the index where it is.
      val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
      val firstVisible = layoutManager.findFirstVisibleItemPosition()
      if (firstVisible == RecyclerView.NO_POSITION) return

      // 使用快照获取列表，避免读取可变列表
      val groupsSnapshot = proxyGroupAdapter.proxyGroups.toList()
      // If the visible position is past the copied list, which can happen while the adapter is
      // being refilled, the index update is skipped.
      if (firstVisible >= groupsSnapshot.size || groupsSnapshot.isEmpty()) return
      
      val proxyGroup = groupsSnapshot.getOrNull(firstVisible) ?: run {
        Log.w("ProxyFragment", "无法获取可见代理组: position=$firstVisible, size=${groupsSnapshot.size}")
        return
      }
      val firstLetter = getFirstLetter(proxyGroup.name)
      alphabetIndexView.scrollToLetter(firstLetter)
    } catch (e: Exception) {
      Log.w("ProxyFragment", "更新列表模式字母索引位置失败: " + e.message)
    }
  }

  fun showAlphabetHint(letter: String) {
    alphabetHintText.text = letter
    
    // 应用主题色（如果还未应用）
    if (alphabetHintColor == null) {
      try {
        val context = requireContext()
        val isDarkMode = try {
          com.belnovo.diodos.util.ThemeManager.getCurrentIsDarkMode(context)
        } catch (e: Exception) {
          false
        }
        
        // An id that is missing or unknown falls back to BLUE.
        val prefs = context.getSharedPreferences("ui_theme_preferences", android.content.Context.MODE_PRIVATE)
        val themeColorId = prefs.getString("theme_color_id", null)
        
        val themeColor = themeColorId?.let { id ->
          com.belnovo.diodos.util.ThemeColorManager.ThemeColor.values().find { it.id == id }
        } ?: com.belnovo.diodos.util.ThemeColorManager.ThemeColor.BLUE
        
        // 获取主题的 light 色
        alphabetHintColor = if (themeColor == com.belnovo.diodos.util.ThemeColorManager.ThemeColor.CUSTOM) {
          prefs.getInt("theme_color_custom_light", themeColor.lightColor)
        } else {
          themeColor.lightColor
        }
      } catch (e: Exception) {
        Log.w("ProxyFragment", "Failed to apply theme color to alphabet hint", e)
      }
      
      // 应用主题色
      alphabetHintColor?.let { hintColor ->
        alphabetHintText.setTextColor(hintColor)
      }
    }
    
    // 取消之前的隐藏任务
    alphabetHintOverlay.removeCallbacks(hideHintRunnable)

    // 800ms 后自动隐藏
    alphabetHintOverlay.postDelayed(hideHintRunnable, 800)

    // 显示提示框
    if (alphabetHintOverlay.visibility != View.VISIBLE || alphabetHintOverlay.alpha < 0.99f) {
      alphabetHintOverlay.animate().cancel()
      alphabetHintOverlay.visibility = View.VISIBLE
      // A fully transparent overlay fades in over 150 ms. A partly faded one snaps straight back
      // to opaque.
      if (alphabetHintOverlay.alpha <= 0f) {
        alphabetHintOverlay.alpha = 0f
        alphabetHintOverlay.animate().alpha(1f).setDuration(150L).setListener(null).start()
      } else {
        alphabetHintOverlay.alpha = 1f
      }
    }
  }

  // 淡出并隐藏提示框
  val hideHintRunnable = Runnable {
    alphabetHintOverlay.animate().alpha(0f).setDuration(150L).withEndAction {
      alphabetHintOverlay.visibility = View.GONE
    }.start()
  }

  /**
   * Mode is compared with the localized direct string, so the caller must pass the same display
   * text.
   */
  fun showEmptyWithMode(mode: String, showEmpty: Boolean) {
    if (showEmpty) {
      emptyView.visibility = View.VISIBLE
      recyclerView.visibility = View.GONE
      // Direct mode
      if (mode == getString(R.string.direct)) {
        emptyIcon.setImageResource(R.drawable.ic_directions_fork)
        emptyTitle.text = getString(R.string.no_proxy_needed_direct_mode)
        emptySubtitle.text = getString(R.string.all_traffic_direct)
      } else {
        // Check Clash state to show appropriate message
        val clashState = Remote.broadcasts.state.value
        if (clashState == Broadcasts.ClashState.Stopped) {
          // Clash is not running
          emptyIcon.setImageResource(R.drawable.ic_baseline_settings)
          emptyTitle.text = getString(R.string.no_proxy_config)
          emptySubtitle.text = getString(R.string.check_config_or_start_service)
        } else {
          // Clash is not stopped but no proxy groups are available
          emptyIcon.setImageResource(R.drawable.ic_baseline_apps)
          emptyTitle.text = getString(R.string.no_proxy_available)
          emptySubtitle.text = getString(R.string.start_clash_service_first)
        }
      }
    } else {
      emptyView.visibility = View.GONE
      recyclerView.visibility = View.VISIBLE
    }
  }

}
